package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.task.RunAssetLevelTransformationsTask;
import com.eldanex.server.export.task.RunExportAsyncJobTransformationTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * ExportJobMessageDrivenBean: ExportTemplateBean.runJobtransformationsAnddeliverAssets sends it an export whose working
 * directory is on this server, and its login as the requester is refused by the licence check; what it runs after the
 * login is run here with the internal session on an asynchronous export of two imported assets: the job level
 * transformations, then the seeded default download delivery, which packs both exported files into its zip (no
 * delivery without the export directory).
 */
public class ExportJobMessageDrivenBeanRemoteTest
{
	@Test
	public void exportedAssetsAreDeliveredForDownload() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ExportTemplateService templates = DeployedServer.bean("ExportTemplateBean", ExportTemplateService.class);
		AsyncExport export = new AsyncExport("export-job");
		@SuppressWarnings("unchecked")
		List<ContentResult> content = (List<ContentResult>) InServer.task(RetrieveExportContentAsyncTask.class, session, export.jobData,
				export.request, export.list);
		export.jobData.setRetrievedContent(content);
		ExportResult result = (ExportResult) InServer.task(RunAssetLevelTransformationsTask.class, session, export.jobData, export.list,
				export.request);
		// as the content retrieval sets them when no transformation needs a working area of its own
		result.setWorkingDir(result.getExportDir());
		export.jobData.setExportResult(result);
		export.jobData.setWorkingAreaUsed(false);
		DeliveryTemplate template = templates.retrieveDeliveryTemplate(new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT"), session);
		export.request.setDeliveryTemplate(template);

		long mark = ServerLog.mark();
		templates.runJobtransformationsAnddeliverAssets(result.getExportDirectoryId(), export.list, export.jobData, template, export.request,
				true, session);
		assertNotNull(ServerLog.await(mark, 60_000, "Unable to process async export for message .*message.error.license.not.found"));

		InServer.task(RunExportAsyncJobTransformationTask.class, session, export.list, export.jobData, export.request);
		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template, export.request);

		TreeSet<String> expected = new TreeSet<String>();
		for (ExportAsset asset : export.jobData.getExportAssetList())
		{
			expected.add(asset.getAsset().getName() + ".txt");
		}
		TreeSet<String> zipped = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(new File(result.getExportDir(), "download.zip")))
		{
			zip.stream().forEach(entry -> zipped.add(new File(entry.getName()).getName()));
		}
		assertEquals(2, expected.size());
		assertTrue(zipped.toString(), zipped.containsAll(expected));
		try
		{
			InServer.task(PerformNamedLocationTransformationTask.class, session, null, template, export.request);
			fail("delivered without the export directory");
		}
		catch (BaseTeamsException expectedError)
		{
		}
	}
}
