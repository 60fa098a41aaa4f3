package com.eldanex.server.asset.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.junit.Test;

/**
 * BulkEditJobCreationMessageBean on the deployed server, as its sender AssetBean.createBulkEditJob runs
 * it: the job's working directory is made under the seeded bulk edit area and the selection of two
 * imported assets is sent; the bean's own login (a local session of the sender) is refused by the
 * licence check, so the selection it resolves is read with the internal session
 * (AssetBean.retrieveAssetsForContext). A job without an id is refused. A job's message that the bean
 * fails on (here: that refused login) is rolled back until the queue's delivery attempts are spent and
 * kept on WildFly's dead letter queue (DLQ), read as the messaging user bpmevents of scripts/start.sh.
 */
public class BulkEditJobCreationMessageBeanRemoteTest
{
	@Test
	public void jobGetsItsDirectoryAndItsSelectionResolvesToTheAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService bean = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("bulk-job", 2);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		try
		{
			bean.createBulkEditJob(selection, null, session);
			fail("a bulk edit job without an id was made");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("jobId"));
		}

		long jobId = System.nanoTime();
		BulkEditJob job = bean.createBulkEditJob(selection, jobId, session);
		assertEquals(Long.valueOf(jobId), job.getJobId());
		File directory = new File(job.getWorkingDirectory());
		assertTrue(directory.isDirectory());
		assertEquals("bulkedit", directory.getParentFile().getName());

		Set<String> selected = new HashSet<String>();
		for (Asset asset : bean.retrieveAssetsForContext(selection, new AssetDataLoadRequest(), 0L, 10L, null, session).getAssets())
		{
			selected.add(asset.getAssetId().asString());
		}
		assertEquals(new HashSet<String>(Arrays.asList(ids.get(0).asString(), ids.get(1).asString())), selected);
	}

	@Test
	public void messageThatFailsIsRolledBackToTheDeadLetterQueue() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ImportedAssets.importAssets("bulk-job-dlq", 1)));
		long jobId = System.nanoTime();
		DeployedServer.bean("AssetBean", AssetService.class).createBulkEditJob(selection, jobId, session);
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (JMSContext jms = factory.createContext("bpmevents", "bpmevents");
			JMSConsumer consumer = jms.createConsumer(jms.createQueue("DLQ"), "_AMQ_ORIG_ADDRESS = 'jms.queue.eldanex.bulk-edit-job-creation'"))
		{
			for (Message dead = consumer.receive(30000); dead != null; dead = consumer.receive(30000))
			{
				if (((MapMessage) dead).getLong("JOB_ID") == jobId)
				{
					return;
				}
			}
			fail("the failed message of job " + jobId + " was acknowledged and lost");
		}
	}
}
