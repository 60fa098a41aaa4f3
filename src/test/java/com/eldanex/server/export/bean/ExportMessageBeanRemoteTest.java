package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentResult;
import com.eldanex.export.interfaces.ExportStatusTimerService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * ExportMessageBean: an asynchronous ExportBean export sends it the job (ExportBeanRemoteTest), and its login as the
 * requester (createLocalSession) is refused by the licence check; what it runs after the login is run here with the
 * internal session on an asynchronous export of two imported assets: the content of the collected assets is retrieved
 * (none without the job's data), and its watch is handed to ExportStatusTimerBean, whose own login is refused.
 */
public class ExportMessageBeanRemoteTest
{
	@Test
	public void contentOfTheCollectedAssetsIsRetrieved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AsyncExport export = new AsyncExport("export-message");

		@SuppressWarnings("unchecked")
		List<ContentResult> content = (List<ContentResult>) InServer.task(RetrieveExportContentAsyncTask.class, session, export.jobData,
				export.request, export.list);

		assertEquals(2, content.size());
		for (ContentResult result : content)
		{
			File file = result.getContentData().getFile();
			assertTrue(file.getName(), file.getName().startsWith("export-message-"));
			assertEquals("content of " + file.getName().replace(".txt", ""), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		try
		{
			InServer.task(RetrieveExportContentAsyncTask.class, session, null, export.request, export.list);
			fail("content was retrieved without the job's data");
		}
		catch (BaseTeamsException expected)
		{
		}

		// then the content is watched: ExportStatusTimerBean's timer, whose login is refused in turn (ExportStatusTimerBeanRemoteTest)
		long mark = ServerLog.mark();
		export.jobData.setRetrievedContent(content);
		DeployedServer.bean("ExportStatusTimerBean", ExportStatusTimerService.class).monitorExportContent(export.request, export.jobData,
				export.list, session.getLoginName());
		assertNotNull(ServerLog.await(mark, 60_000, "Unable to complete status check: \\[message.error.license.not.found\\]"));
	}
}
