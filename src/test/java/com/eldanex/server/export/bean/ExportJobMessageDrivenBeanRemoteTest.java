package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.task.RunAssetLevelTransformationsTask;
import com.eldanex.server.export.task.RunExportAsyncJobTransformationTask;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.test.ServerLog;
import com.eldanex.user.TeamsUser;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * ExportJobMessageDrivenBean: ExportTemplateBean.runJobtransformationsAnddeliverAssets sends it an export whose working
 * directory is on this server, and its login as the requester is refused by the licence check; what it runs after the
 * login is run here with the internal session on an asynchronous export of two imported assets: the job level
 * transformations, then the seeded default download delivery, which packs both exported files into its zip (no
 * delivery without the export directory). With its mail turned on (argument 4), the download delivery mails the
 * export's requester (the user of its session, made as the server makes one for a named user; a policy of the assets
 * lets every user export them) the shipped notice with the link to the export's job; a requester without an address
 * (the internal user) gets the download without a mail.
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

	@Test
	public void theDownloadIsMailedToItsRequester() throws Exception
	{
		TeamsUser requester = Mailbox.user("Rita");
		// the requester's session, as the server makes one for a named user (CreateImpersonatedServerSessionTask)
		SecuritySession session = (SecuritySession) InServer.task(CreateImpersonatedServerSessionTask.class, DeployedServer.session(),
				requester.getUserId());
		// a policy of the assets lets every user export them
		SecurityPolicyService policies = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("export-" + System.nanoTime());
		TeamsNumberIdentifier policyId = policies.createSecurityPolicy(policy, DeployedServer.session());
		SecurityPermissions export = new SecurityPermissions();
		export.setSecurityPolicyId(policyId);
		export.setUserGroupId(new TeamsNumberIdentifier(1L));
		export.setAssetViewPermission(true);
		export.setExportPermission(true);
		policies.lockSecurityPolicy(policyId, DeployedServer.session());
		policies.updateSecurityPolicyPermissions(Collections.singletonList(export), DeployedServer.session());
		policies.unLockSecurityPolicy(policyId, Boolean.FALSE, DeployedServer.session());
		AssetIdentifier[] ids = ImportedAssets.importAssets("export-notice", 2).toArray(new AssetIdentifier[0]);
		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids, DeployedServer.session());
		DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class).assignSecurityPoliciesToAssets(ids,
				new TeamsNumberIdentifier[] { policyId }, false, DeployedServer.session());
		DeployedServer.bean("AssetBean", AssetService.class).unlockAssets(ids, DeployedServer.session());
		ExportList list = new ExportList(null, false, null, null);
		for (AssetIdentifier id : ids)
		{
			list.getElementList().add(new AssetExportElement(id));
		}
		ExportRequest request = new ExportRequest();
		ExportContentRequest content = new ExportContentRequest();
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		ExportService bean = DeployedServer.bean("ExportBean", ExportService.class);
		DeliveryTemplate template = DeployedServer.bean("ExportTemplateBean", ExportTemplateService.class)
				.retrieveDeliveryTemplate(new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT"), session);
		template.getAttributeValues().stream().filter(value -> value.getArgumentNumber() == 4).forEach(value -> value.setValue("Y"));
		ExportResult result = bean.submitExportJob(list, request, session);

		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template, request);

		List<MimeMessage> mails = Mailbox.await(requester.getEmailAddress(), 1, 60000);
		assertEquals(1, mails.size());
		assertEquals("Your download is ready", mails.get(0).getSubject());
		String body = Mailbox.text(mails.get(0));
		assertTrue(body, body.startsWith("The files you exported are ready: http"));
		assertTrue(body, body.endsWith("/otmm/ux-html/index.html?p=activities/myActivitiesInspector/" + result.getJobId()
				+ "%400x25xascxCREATION_DATE%40WorkflowAssetsView%40MyDownloads"));

		ExportResult unmailed = bean.submitExportJob(list, request, DeployedServer.session());
		InServer.task(PerformNamedLocationTransformationTask.class, DeployedServer.session(), unmailed.getExportDirectoryId(), template,
				request);
		assertTrue(new File(unmailed.getExportDir(), "download.zip").isFile());
	}
}
