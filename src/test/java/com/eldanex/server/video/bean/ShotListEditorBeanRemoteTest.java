package com.eldanex.server.video.bean;

import static org.junit.Assert.assertTrue;

import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.interfaces.ShotListEditorService;

import org.junit.Test;

/**
 * ShotListEditorBean on the deployed server: shot list ids and shot ids come from their own
 * sequences, each call taking the next value.
 */
public class ShotListEditorBeanRemoteTest
{
	@Test
	public void shotListAndShotIdsAreTakenInTurn() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ShotListEditorService bean = DeployedServer.bean("ShotListEditorBean", ShotListEditorService.class);

		long shotList = bean.getNextShotListId(session);
		long shot = bean.getNextShotId(session);
		long nextShot = bean.getNextShotId(session);

		assertTrue(bean.getNextShotListId(session) > shotList);
		assertTrue(nextShot > shot);
	}
}
