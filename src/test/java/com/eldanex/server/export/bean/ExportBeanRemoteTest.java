/*
 * Two assets are exported through the export bean on the deployed server, each time through its
 * remote interface. The first test imports its own text files, so that the exported bytes can be
 * compared with what was written. It then reuses the same list and request for an asynchronous
 * export and for a refused empty list. The second test exports as URL with the shipped download
 * template and stages content. The third test sends the URL by mail under a session the server
 * makes for a user with an address. Assets come from ImportedAssets where only their ids matter,
 * and mail is read through Mailbox.
 */
package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import org.junit.Test;

/**
 * ExportBean on the deployed server, over two assets imported for the test: a synchronous export
 * copies their content into the job's directory of the default export area; an asynchronous one gets
 * its job id and directory and is handed to ExportMessageBean; an empty export list is refused. An
 * export as URL stores the assets under the URL's id, its link base the shipped one on this server
 * (EXPORT/SERVER/EMAIL_URL_BASE) or the web client's given as the template's argument 10; one without
 * a template is refused; staging copies the assets' content into a managed directory. An export as URL sent by mail
 * (the shipped e-mail URL transformer) mails the link and the template's message to the template's two recipients,
 * from the exporting user's address; an exporter without an address (the internal user) is refused.
 */
public class ExportBeanRemoteTest
{
	@Test
	public void assetsAreExportedIntoTheExportArea() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImportService importer = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		// The import job provides the root content directory that the files are written into.
		ImportJob job = importer.createImportJob(session);
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
		{
			// The nanoTime suffix keeps the file and asset names of each run apart, and the names
			// are kept to find the exported files later.
			String name = "export-" + System.nanoTime() + "-" + i;
			File file = new File(job.getRootContentDirectory(), name + ".txt");
			Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			// The content path is just the file name, which is resolved against the job's root
			// content directory where the file was written.
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset(name, asset));
			names.add(name);
		}
		job.setImportAssetList(assets);
		ExportList list = new ExportList(null, false, null, null);
		// The ids of successfully imported assets come back as map values, and each is turned into
		// an AssetIdentifier through its string form.
		for (Object assetId : importer.performLegacyImportJob(job, session).getSuccessfulAssetIdMap().values())
		{
			list.getElementList().add(new AssetExportElement(new AssetIdentifier(assetId.toString())));
		}
		ExportRequest request = new ExportRequest();
		ExportContentRequest content = new ExportContentRequest();
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		ExportService bean = DeployedServer.bean("ExportBean", ExportService.class);

		// Without the asynchronous flag, the content is copied before the call returns, so the
		// files can be read straight away.
		ExportResult result = bean.submitExportJob(list, request, session);

		assertEquals(0, result.getResultCode());
		// The export directory is the job id under the named content area directory, for example
		// job 42 goes to that area's "42" directory.
		assertEquals(new File(result.getExportNamedContentAreaDir(), result.getJobId().toString()), result.getExportDir());
		for (String name : names)
		{
			File exported = new File(result.getExportDir(), name + ".txt");
			// Each exported file must hold exactly the text that was written at import.
			assertEquals("content of " + name, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
		}

		// The same list and request are sent again, now marked asynchronous.
		request.setProcessAsynchronously(true);
		ExportResult queued = bean.submitExportJob(list, request, session);
		// The queued job gets a larger id than the earlier synchronous one, and its directory
		// exists already when the call returns.
		assertTrue(queued.getJobId().asLong() > result.getJobId().asLong());
		assertTrue(queued.getExportDir().isDirectory());

		try
		{
			// An empty list is refused even when the request is valid.
			bean.submitExportJob(new ExportList(null, false, null, null), request, session);
			fail("an empty export list was exported");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.invalid-request", e.getMessageId());
		}
	}

	@Test
	public void assetsAreExportedAsUrlAndStaged() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = ImportedAssets.importAssets("export-url", 2);
		ExportService bean = DeployedServer.bean("ExportBean", ExportService.class);
		// The shipped default download template is read from the server instead of being built
		// here.
		DeliveryTemplate template = DeployedServer.bean("ExportTemplateBean", ExportTemplateService.class)
				.retrieveDeliveryTemplate(new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT"), session);

		String url = bean.exportAsURL(template, ids, false, null, session);

		// The expected link base uses the host that the test reached the server at through JNDI.
		String host = URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost();
		assertTrue(url, url.startsWith("http://" + host + ":"));
		// The text after the first '=' in the URL is the export URL id, which must give back the
		// same assets; the sets ignore their order.
		assertEquals(new HashSet<AssetIdentifier>(ids), new HashSet<AssetIdentifier>(bean.retrieveAssetsForExportURLId(url.substring(url.indexOf('=') + 1), session)));
		// Attribute 10 set on the template replaces the server's link base with the web client's
		// base.
		template.getAttributeValues().add(new TransformerInstanceValue(10, "http://web-client/teams/export?url="));
		url = bean.exportAsURL(template, ids, false, null, session);
		assertTrue(url, url.startsWith("http://web-client/teams/export?url="));
		try
		{
			// Exporting as URL without a template is refused with a parameter error.
			bean.exportAsURL(null, ids, false, null, session);
			fail("an export as URL without a template was stored");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.exportlist.invalid.parameter", e.getMessageId());
		}

		ManagedDirectory staging = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class)
				.createManagedDirectory(new ManagedDirectory("JOB_WORKING_AREA", null, "staging-" + System.nanoTime()), session);
		// One default ContentDataRequest per asset.
		bean.stageContentToDirectory(ids, Arrays.asList(new ContentDataRequest(), new ContentDataRequest()), staging, session);
		// The staging directory must hold exactly the two assets' files, named from the import
		// prefix.
		String[] staged = new File(staging.getFullyQualifiedPath()).list();
		assertEquals(2, staged.length);
		for (String file : staged)
		{
			assertTrue(file, file.startsWith("export-url-") && file.endsWith(".txt"));
		}
	}

	@Test
	public void anExportUrlIsMailedToTheTemplatesRecipients() throws Exception
	{
		List<AssetIdentifier> ids = ImportedAssets.importAssets("export-mail", 2);
		TeamsUser sender = Mailbox.user("Sam");
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		// the exporting user's session, as the server makes one for a named user (CreateImpersonatedServerSessionTask)
		SecuritySession session = (SecuritySession) InServer.task(CreateImpersonatedServerSessionTask.class, DeployedServer.session(),
				sender.getUserId());
		DeliveryTemplate template = new DeliveryTemplate();
		template.setTransformerId(new TeamsIdentifier("ELDANEX.TRANSFORMER.EMAIL URL"));
		// Attribute 3 holds the recipients joined by ';', attribute 7 comes back as the subject,
		// and attribute 8 follows the link in the body.
		template.setAttributeValues(new ArrayList<TransformerInstanceValue>(Arrays.asList(
				new TransformerInstanceValue(3, ann.getEmailAddress() + ";" + bob.getEmailAddress()),
				new TransformerInstanceValue(7, "Assets for you"), new TransformerInstanceValue(8, "Have a look."))));
		ExportService bean = DeployedServer.bean("ExportBean", ExportService.class);

		// With the flag set to true, the URL is also mailed, and the returned URL is the one that
		// must appear in each body.
		String url = bean.exportAsURL(template, ids, true, null, session);

		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Assets for you", mails.get(0).getSubject());
			// The X-MailFrom header holds the envelope sender, which must be the exporting user's
			// address.
			assertEquals(sender.getEmailAddress(), mails.get(0).getHeader("X-MailFrom", null));
			// The body is the link, a blank line, then the template's message.
			assertEquals(url + "\n\nHave a look.", Mailbox.text(mails.get(0)));
		}
		try
		{
			// The admin session's user has no address, so the mailing is refused.
			bean.exportAsURL(template, ids, true, null, DeployedServer.session());
			fail("an export URL was mailed without a sender");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.user.no.emailaddress", e.getMessageId());
		}
	}
}
