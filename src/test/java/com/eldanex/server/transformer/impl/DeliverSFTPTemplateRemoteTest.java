package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Deliveries;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The SFTP delivery (DeliverSFTPTemplate, installed through TransformerBean; run by PerformNamedLocationTransformationTask,
 * as ExportJobMessageDrivenBean runs a delivery after its login): the exported files are uploaded with the template's
 * login into its directory on the SFTP server of scripts/start.sh and, its mail turned on, the template's two recipients
 * get its subject and its body followed by the SFTP and file templates filled in with the server, port, directory and
 * each file's name and size. A template with neither a password nor a private key is refused before anything is uploaded.
 */
public class DeliverSFTPTemplateRemoteTest
{
	@Test
	public void exportedFilesAreUploadedAndTheirLinksMailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsIdentifier transformerId = Deliveries.transformer(DeliverSFTPTemplate.class, true, new String[] { "SERVER", "PORT", "USER",
			"PASSWORD", "PRIVATEKEY", "PASSPHRASE", "DIRECTORY", "EMAIL", "FROM", "TO", "SUBJECT", "BODY", "EMAIL_SERVER", "SFTP_TEMPLATE",
			"FILE_TEMPLATE", "PROXY_SERVER", "PROXY_PORT", "PROXY_USER", "PROXY_PASSWORD" });
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets("sftp", 2), Deliveries.request(), session);
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		String host = Deliveries.host();
		String dir = "links-" + System.nanoTime();

		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(
			transformerId, host, Deliveries.SFTP_PORT, Deliveries.USER, Deliveries.PASSWORD, null, null, dir, "Y", "exports@mail.example",
			ann.getEmailAddress() + ";" + bob.getEmailAddress(), "Your export by SFTP", "Fetch your files:\\n", host,
			"sftp://{0}:{1}/{2}\\n{3}", "- sftp://{0}:{1}/{2}/{3} ({4} KB)\\n"));

		File[] exported = result.getExportDir().listFiles();
		assertEquals(2, exported.length);
		TreeSet<String> links = new TreeSet<String>();
		NumberFormat kb = NumberFormat.getInstance();
		kb.setMaximumFractionDigits(3);
		String base = "sftp://" + host + ":" + Deliveries.SFTP_PORT + "/" + dir;
		for (File file : exported)
		{
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(Deliveries.folder("sftp"), dir + "/" + file.getName()).toPath()));
			links.add("- " + base + "/" + file.getName() + " (" + kb.format(file.length() / 1024d) + " KB)");
		}
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Your export by SFTP", mails.get(0).getSubject());
			List<String> lines = Arrays.asList(Mailbox.text(mails.get(0)).split("\n"));
			assertEquals(Arrays.asList("Fetch your files:", base), lines.subList(0, 2));
			assertEquals(links, new TreeSet<String>(lines.subList(2, lines.size())));
		}

		String refused = "refused-" + System.nanoTime();
		try
		{
			InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(
				transformerId, host, Deliveries.SFTP_PORT, Deliveries.USER, null, null, null, refused, "Y", "exports@mail.example",
				ann.getEmailAddress(), "Your export by SFTP"));
			fail("delivered without a password or key");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.export.asset.delivery.failed", e.getMessageId());
		}
		assertFalse(new File(Deliveries.folder("sftp"), refused).exists());
	}
}
