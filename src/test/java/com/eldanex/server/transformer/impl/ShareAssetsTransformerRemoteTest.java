/*
 * Exercises the asset-share delivery end to end on the deployed server: an export of two imported
 * assets is delivered through a share template, first with the alternate URL transfer scheme set
 * and then without it. The mailbox of each recipient is read back, the link in the body is opened,
 * and the zip's entry names are compared with the export directory's file names. The scheme
 * setting is restored in a finally block, so the second run always sees the shipped setting. A
 * second test gives the template empty days and checks that no zip is written.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportResult;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Deliveries;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * ShareAssetsTransformer as the delivery of an export (installed through TransformerBean; run by
 * PerformNamedLocationTransformationTask, as ExportJobMessageDrivenBean runs a delivery after its login): with the
 * alternate transfer scheme URL configured (TRANSFER/CONFIG/ALTERNATE_SCHEMES, set through SystemBean as an administrator
 * does), the exported files are zipped, the zip is uploaded through the scheme, and the template's two recipients get its
 * subject and its body with the upload's URL and the days the link lasts. With HTTP alone (the shipped setting) the share
 * is refused.
 */
public class ShareAssetsTransformerRemoteTest
{
	@Test
	public void sharedAssetsAreMailedAsTheLinkOfTheirUpload() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		// The names are the transformer's template fields, in the order Deliveries.template takes
		// their values below.
		TeamsIdentifier transformerId = Deliveries.transformer(ShareAssetsTransformer.class, true, new String[] { "DAYS_AVAILABLE",
			"ZIP_FILE_NAME", "FROM", "TO", "CC", "REPLY_TO", "SUBJECT", "BODY", "EMAIL_SERVER" });
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets("share", 2), Deliveries.request(), session);
		// The sorted file names of the export are taken before the delivery, so they can be
		// compared with the zip's entries regardless of order.
		TreeSet<String> exported = new TreeSet<String>(Arrays.asList(result.getExportDir().list()));
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		// The values follow the field order: 3 days, zip name, sender, both recipients joined by
		// ";", no CC or reply-to, subject, body and mail server.
		DeliveryTemplate template = Deliveries.template(transformerId, "3", "shared.zip", "exports@mail.example",
			ann.getEmailAddress() + ";" + bob.getEmailAddress(), null, null, "Shared assets", "Here are the assets.", Deliveries.host());

		Deliveries.setting("TRANSFER", "CONFIG", "ALTERNATE_SCHEMES", "URL");
		try
		{
			InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template);
		}
		finally
		{
			Deliveries.setting("TRANSFER", "CONFIG", "ALTERNATE_SCHEMES", null);
		}

		// Holds the link from the last recipient's mail; both bodies are asserted equal to the
		// same text, so either recipient's link would serve.
		String link = null;
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Shared assets", mails.get(0).getSubject());
			String body = Mailbox.text(mails.get(0));
			// The body "Here are the assets.\n\nLINK\n\nNote: ..." splits into the body text, an
			// empty line and the link, so index 2 is the link.
			link = body.split("\n")[2];
			assertEquals("Here are the assets.\n\n" + link + "\n\nNote: This link will be accessible only for 3 days.", body);
		}
		// File(URI) accepts only a file URL, so this also requires the upload to be a local file
		// named after the template's zip name.
		assertEquals("shared.zip", new File(new URL(link).toURI()).getName());
		TreeSet<String> zipped = new TreeSet<String>();
		try (ZipInputStream zip = new ZipInputStream(new URL(link).openStream()))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				// Entries may carry directory parts; only base names are compared with the
				// export's flat listing.
				zipped.add(new File(entry.getName()).getName());
			}
		}
		assertEquals(exported, zipped);

		try
		{
			// The setting was cleared in the finally block above, so the same delivery must now
			// fail with the upload error.
			InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template);
			fail("shared without an alternate transfer scheme");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.share.asset.upload.fail", e.getMessageId());
		}
	}

	@Test
	public void aShareWithoutItsDaysIsNotUploaded() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsIdentifier transformerId = Deliveries.transformer(ShareAssetsTransformer.class, true, new String[] { "DAYS_AVAILABLE",
			"ZIP_FILE_NAME", "FROM", "TO", "CC", "REPLY_TO", "SUBJECT", "BODY", "EMAIL_SERVER" });
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets("unshared", 1), Deliveries.request(), session);
		DeliveryTemplate template = Deliveries.template(transformerId, "", "unshared.zip", "exports@mail.example",
			Mailbox.user("Ann").getEmailAddress(), null, null, "Shared assets", "Here are the assets.", Deliveries.host());

		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template);

		// An empty days value must stop the share before any zip is written into the export
		// directory.
		assertFalse(new File(result.getExportDir(), "unshared.zip").exists());
	}
}
