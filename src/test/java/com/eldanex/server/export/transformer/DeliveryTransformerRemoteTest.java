package com.eldanex.server.export.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Deliveries;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.Mailbox;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.user.TeamsUser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The video delivery (DeliveryTransformer, an export job transformer installed through TransformerBean with its options:
 * delivery profile, recipients, message) in a synchronous export: through the delivery profile ftp that scripts/start.sh
 * writes ($TEAMS_HOME/config/delivery-profiles.properties) the exported files and the export's descriptor go into a
 * folder named after the export on the FTP server of scripts/start.sh, and the two recipients get the success mail
 * (EmailHelper: from EXPORT/VIDEO/EMAIL_FROM_ADDRESS, added as an administrator does, the export's name in the subject, the
 * message and the delivered files in the body); unset, the mail comes from its one recipient. A profile that the
 * profiles do not hold is refused.
 */
public class DeliveryTransformerRemoteTest
{
	@Test
	public void exportedFilesAreDeliveredByFtpAndMailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		List<AssetIdentifier> ids = ImportedAssets.importAssets("video", 2);
		String name = "video-" + System.nanoTime();

		// the sender of the video export mails, which the shipped settings leave to the administrator
		try (AutoCloseable sender = Deliveries.addedSetting("EXPORT", "VIDEO", "EMAIL_FROM_ADDRESS", "videos@mail.example"))
		{
			Deliveries.export(name, ids, delivery("ftp", ann.getEmailAddress() + ";" + bob.getEmailAddress()), session);
		}

		File delivered = new File(Deliveries.folder("ftp"), name);
		TreeSet<String> files = new TreeSet<String>();
		for (File file : delivered.listFiles())
		{
			files.add(file.getName());
		}
		assertEquals(3, files.size());
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Video Export - " + name, mails.get(0).getSubject());
			assertEquals("videos@mail.example", mails.get(0).getFrom()[0].toString());
			String body = Mailbox.text(mails.get(0));
			assertEquals(body, "Delivered. Your video export request has completed.Output Files : ",
				body.substring(0, body.indexOf(": ") + 2));
			TreeSet<String> listed = new TreeSet<String>(Arrays.asList(body.substring(body.indexOf(": ") + 2).split(" ")));
			listed.add("export.xml");
			assertEquals(files, listed);
		}

		try
		{
			Deliveries.export(name, ids, delivery("none", ann.getEmailAddress()), session);
			fail("delivered through an unknown profile");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("error.delivery.transformer.delivery.profile.destination", e.getMessageId());
		}

		// unset, as it ships: the mail comes from its recipient
		TeamsUser cy = Mailbox.user("Cy");
		Deliveries.export(name + "-unset", ids, delivery("ftp", cy.getEmailAddress()), session);
		assertEquals(cy.getEmailAddress(), Mailbox.await(cy.getEmailAddress(), 1, 60000).get(0).getFrom()[0].toString());
	}

	/** An export with its descriptor whose job transformer is a video delivery installed with the profile, recipients and a message. */
	private static ExportRequest delivery(String profile, String to) throws Exception
	{
		TransformerArguments delivery = new TransformerArguments();
		delivery.setTransformerId(Deliveries.transformer(DeliveryTransformer.class, false, new String[] { "PROFILE", "EMAIL", "MESSAGE" },
			profile, to, "Delivered. "));
		ExportRequest request = Deliveries.request();
		// the profile delivers the metadata too: the export writes its descriptor
		request.setWriteXml(true);
		request.setExportJobTransformers(Collections.singletonList(delivery));
		return request;
	}
}
