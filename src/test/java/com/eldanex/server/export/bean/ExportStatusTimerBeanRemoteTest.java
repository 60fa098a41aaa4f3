package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentResult;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.content.task.CheckAsyncContentStatusTask;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.task.RunAssetLevelTransformationsTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ExportStatusTimerBean: ExportMessageBean starts its timer (monitorExportContent, ExportMessageBeanRemoteTest), and
 * the timer's login as the requester is refused by the licence check; what it runs after the login is run here with
 * the internal session on the retrieved content of an asynchronous export of two imported assets: the content is found
 * complete, and the asset level transformations end with both assets exported (none without the export list).
 */
public class ExportStatusTimerBeanRemoteTest
{
	@Test
	public void retrievedContentIsCheckedAndTheAssetsTransformed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AsyncExport export = new AsyncExport("export-status");
		@SuppressWarnings("unchecked")
		List<ContentResult> content = (List<ContentResult>) InServer.task(RetrieveExportContentAsyncTask.class, session, export.jobData,
				export.request, export.list);
		export.jobData.setRetrievedContent(content);

		Object done = InServer.task(CheckAsyncContentStatusTask.class, session, content);
		ExportResult result = (ExportResult) InServer.task(RunAssetLevelTransformationsTask.class, session, export.jobData, export.list,
				export.request);

		assertEquals(Boolean.TRUE, done);
		List<String> exported = new ArrayList<String>();
		for (Asset asset : result.getExportedAssets())
		{
			exported.add(asset.getName());
			assertTrue(new File(result.getExportDir(), asset.getName() + ".txt").isFile());
		}
		assertEquals(2, exported.size());
		try
		{
			InServer.task(RunAssetLevelTransformationsTask.class, session, export.jobData, null, export.request);
			fail("assets were transformed without their export list");
		}
		catch (BaseTeamsException expected)
		{
		}
	}
}
