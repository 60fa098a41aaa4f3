package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldanex.export.ExportResult;
import com.eldanex.entity.TeamsIdentifier;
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
 * The FTP link delivery (DeliverFTPLinkTemplate, installed through TransformerBean; run by
 * PerformNamedLocationTransformationTask, as ExportJobMessageDrivenBean runs a delivery after its login): the exported files
 * are uploaded into the template's directory on the FTP server of scripts/start.sh, and the template's two recipients get
 * its subject and its body followed by the FTP and file templates filled in with the server, port, directory and each
 * file's name and size. With a wrong password nothing is uploaded and nothing is mailed.
 */
public class DeliverFTPLinkTemplateRemoteTest
{
	@Test
	public void exportedFilesAreUploadedAndTheirLinksMailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		// arguments 1-8: server, user, password, directory, port, mode, transfer mode, protocol; 9-15: from, to, subject,
		// body, mail server, FTP template, file template
		TeamsIdentifier transformerId = Deliveries.transformer(DeliverFTPLinkTemplate.class, true, new String[] { "SERVER", "USER",
			"PASSWORD", "DIRECTORY", "PORT", "FTP_MODE", "TRANSFER_MODE", "PROTOCOL", "FROM", "TO", "SUBJECT", "BODY", "EMAIL_SERVER",
			"FTP_TEMPLATE", "FILE_TEMPLATE" });
		ExportResult result = Deliveries.export(null, ImportedAssets.importAssets("ftp", 2), Deliveries.request(), session);
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		String host = Deliveries.host();
		String dir = "links-" + System.nanoTime();

		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(
			transformerId, host, Deliveries.USER, Deliveries.PASSWORD, "/" + dir, Deliveries.FTP_PORT, null, null, null,
			"exports@mail.example", ann.getEmailAddress() + ";" + bob.getEmailAddress(), "Your export by FTP", "Fetch your files:\\n",
			host, "ftp://{2}:{3}/{4}\\n{5}", "- ftp://{2}:{3}/{4}/{5} ({6} KB)\\n"));

		File[] exported = result.getExportDir().listFiles();
		assertEquals(2, exported.length);
		TreeSet<String> links = new TreeSet<String>();
		NumberFormat kb = NumberFormat.getInstance();
		kb.setMaximumFractionDigits(3);
		for (File file : exported)
		{
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(Deliveries.folder("ftp"), dir + "/" + file.getName()).toPath()));
			links.add("- ftp://" + host + ":" + Deliveries.FTP_PORT + "/" + dir + "/" + file.getName() + " (" + kb.format(file.length() / 1024d) + " KB)");
		}
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Your export by FTP", mails.get(0).getSubject());
			List<String> lines = Arrays.asList(Mailbox.text(mails.get(0)).split("\n"));
			assertEquals(Arrays.asList("Fetch your files:", "ftp://" + host + ":" + Deliveries.FTP_PORT + "/" + dir), lines.subList(0, 2));
			assertEquals(links, new TreeSet<String>(lines.subList(2, lines.size())));
		}

		String refused = "refused-" + System.nanoTime();
		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), Deliveries.template(
			transformerId, host, Deliveries.USER, "wrong", "/" + refused, Deliveries.FTP_PORT, null, null, null, "exports@mail.example",
			ann.getEmailAddress(), "Your export by FTP", "Fetch your files:\\n", host, "ftp://{2}:{3}/{4}\\n{5}"));
		assertFalse(new File(Deliveries.folder("ftp"), refused).exists());
		assertEquals(1, Mailbox.await(ann.getEmailAddress(), 2, 3000).size());
	}
}
