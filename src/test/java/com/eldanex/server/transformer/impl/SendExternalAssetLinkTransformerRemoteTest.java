/*
 * Each test imports an asset whose content is a zip package, exports it and runs the delivery
 * task. It then inspects the export directory, the recipients' mailboxes and the OTMM_EMAIL_LINKS
 * row keyed by the export directory id. The first test covers the whole path and also an export
 * without a package. The others feed in a package with folder entries and a package cut in half,
 * through the deliver helper, which installs a new transformer on each call.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Deliveries;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * SendExternalAssetLinkTransformer as the delivery of an export (installed through TransformerBean; run by
 * PerformNamedLocationTransformationTask, as ExportJobMessageDrivenBean runs a delivery after its login): the exported
 * assets package (a zip with its assetProperties.xml) is unpacked in the export's directory, the link is stored
 * (OTMM_EMAIL_LINKS: the package's properties, the days, at most 365, the hits, the addresses) and the template's two
 * recipients get its subject and the transformer's own text with the external download link of the directory
 * (WEB_APPS_BASE_URL) and the template's message. An export without a package gets neither a link nor a mail.
 */
public class SendExternalAssetLinkTransformerRemoteTest
{
	@Test
	public void theLinkOfAnExportedPackageIsStoredAndMailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsIdentifier transformerId = Deliveries.transformer(SendExternalAssetLinkTransformer.class, true, new String[] { "FROM", "TO",
			"CC", "SUBJECT", "BODY", "DAYS_AVAILABLE", "MAX_HITS" });
		// These bytes are compared later with the ASSET_OBJ column, which shows that the stored
		// object is the package's assetProperties.xml exactly as written.
		byte[] properties = "<assets><asset name=\"photo.txt\"/></assets>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("assetProperties.xml"));
			zip.write(properties);
			zip.putNextEntry(new ZipEntry("photo.txt"));
			zip.write("a photo".getBytes(StandardCharsets.UTF_8));
		}
		// One asset is imported with a .zip name and these bytes as its content, so the export
		// holds a package.
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets("package", 1, ".zip", bytes.toByteArray()),
			Deliveries.request(), session);
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		String to = ann.getEmailAddress() + ";" + bob.getEmailAddress();

		// Template values in argument order: sender, recipients separated by ';', no CC, subject,
		// body, 400 days and 5 hits.
		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(transformerId,
			"exports@mail.example", to, null, "Your assets package", "Enjoy.", "400", "5"));

		assertTrue(new File(result.getExportDir(), "photo.txt").isFile());
		// The link is built on the WEB_APPS_BASE_URL setting, so the expected text reads that
		// setting from the same server.
		String web = DeployedServer.bean("SystemBean", SystemService.class)
			.retrieveSystemSettingsByPrefDataId(new PrefDataId("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL"), session).getValue();
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Your assets package", mails.get(0).getSubject());
			// The 400 days asked for appear in the text as 365.
			assertEquals("Your Media Assets package are now available and can be accessed with the following link:\n\n" + web
				+ "/ExternalLinks/ExternalDownload?mId=" + result.getExportDirectoryId().getId() + "\n\n\nMessage: Enjoy.\n\n"
				+ "This link is only valid for 365 days.\n\n\nThank you,\nNorthwind Studio", Mailbox.text(mails.get(0)));
		}
		try (Connection conn = Database.connect())
		{
			// The link row shares its ID with the export directory.
			ResultSet link = Database.prepare(conn, "select DAYS_AVAIL, MAX_HITS, CURR_HITS, EMAIL_ADDRS, ASSET_OBJ from OTMM_EMAIL_LINKS where ID = ?",
				result.getExportDirectoryId().getId()).executeQuery();
			assertTrue(link.next());
			// 400 days were asked for, and 365 is what is stored.
			assertEquals(365, link.getLong(1));
			assertEquals(5, link.getLong(2));
			// Nothing has been downloaded yet, so the current hit count is 0.
			assertEquals(0, link.getLong(3));
			// The missing CC is written out as the word null.
			assertEquals("TO: " + to + ", CC: null", link.getString(4));
			assertArrayEquals(properties, link.getBytes(5));
		}

		// This asset is imported without a .zip name or package bytes, so the export holds no
		// package.
		ExportResult unpackaged = Deliveries.export(null, ImportedAssets.importAssets("unpackaged", 1), Deliveries.request(), session);
		InServer.task(PerformNamedLocationTransformationTask.class, session, unpackaged.getExportDirectoryId(), Deliveries.template(transformerId,
			"exports@mail.example", ann.getEmailAddress(), null, "Your assets package", "Enjoy.", "3", "5"));
		// Waiting for two mails but finding one shows that the only mail Ann has is the first
		// delivery's; the wait is bounded to 3 seconds.
		assertEquals(1, Mailbox.await(ann.getEmailAddress(), 2, 3000).size());
		try (Connection conn = Database.connect())
		{
			assertFalse(Database.prepare(conn, "select 1 from OTMM_EMAIL_LINKS where ID = ?", unpackaged.getExportDirectoryId().getId())
				.executeQuery().next());
		}
	}

	@Test
	public void aPackageWithFolderEntriesIsUnpackedWithItsFolders() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("assetProperties.xml"));
			zip.write("<assets/>".getBytes(StandardCharsets.UTF_8));
			// The directory entry photos/ carries no data, and the nested file after it has to be
			// written inside that folder.
			zip.putNextEntry(new ZipEntry("photos/"));
			zip.putNextEntry(new ZipEntry("photos/photo.txt"));
			zip.write("a photo".getBytes(StandardCharsets.UTF_8));
		}

		ExportResult result = deliver("folders", bytes.toByteArray(), Mailbox.user("Ann"));

		assertTrue(new File(result.getExportDir(), "photos/photo.txt").isFile());
	}

	@Test
	public void aPackageThatCannotBeUnpackedGetsNeitherLinkNorMail() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("assetProperties.xml"));
			zip.write("<assets/>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("photo.txt"));
			// Seeded random bytes barely compress, so halving the archive cuts inside the photo's
			// data in the same place on every run.
			byte[] photo = new byte[20000];
			new Random(1).nextBytes(photo);
			zip.write(photo);
		}
		// a package cut off in the middle of its photo
		byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
		TeamsUser ann = Mailbox.user("Ann");

		ExportResult result = deliver("cut", cut, ann);

		// The properties entry lies whole before the cut, so it is still unpacked even though the
		// rest is not.
		assertTrue(new File(result.getExportDir(), "assetProperties.xml").isFile());
		// No mail within 3 seconds and no stored link show that the failed unpack ends the
		// delivery before either step.
		assertEquals(0, Mailbox.await(ann.getEmailAddress(), 1, 3000).size());
		try (Connection conn = Database.connect())
		{
			assertFalse(Database.prepare(conn, "select 1 from OTMM_EMAIL_LINKS where ID = ?", result.getExportDirectoryId().getId())
				.executeQuery().next());
		}
	}

	/** Exports one asset whose content is the package given and delivers it through the transformer to the user (3 days, 5 hits). */
	private static ExportResult deliver(String name, byte[] zip, TeamsUser to) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsIdentifier transformerId = Deliveries.transformer(SendExternalAssetLinkTransformer.class, true, new String[] { "FROM", "TO",
			"CC", "SUBJECT", "BODY", "DAYS_AVAILABLE", "MAX_HITS" });
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets(name, 1, ".zip", zip), Deliveries.request(), session);
		// Here the template asks for 3 days, which is under 365, and 5 hits.
		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(transformerId,
			"exports@mail.example", to.getEmailAddress(), null, "Your assets package", "Enjoy.", "3", "5"));
		return result;
	}
}
