/*
 * Two tests send mail through EmailTransformer. The first registers a new transformer and its
 * seven text arguments through TransformerBean, then exports two imported assets. It fills a
 * delivery template by argument number, runs the delivery task and checks each recipient's mail: a
 * zip attachment holding exactly the exported file names, followed by the body. Finally it expects
 * a refusal once the sender is blank. The second test passes the options by place to a job
 * transformer of the export itself, so the mail goes out during the export.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Deliveries;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.interfaces.TransformerService;
import com.eldanex.user.TeamsUser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import org.junit.Test;

/**
 * EmailTransformer as the delivery of an export (a transformer that an administrator installs through TransformerBean;
 * run by PerformNamedLocationTransformationTask, as ExportJobMessageDrivenBean runs a delivery after its login): TPackage
 * mails the exported files in one zip to the template's two recipients, with its subject and body; a template without
 * a sender (and no COMMON/SERVER/ADMIN_EMAIL_ADDRESS) is refused.
 */
public class EmailTransformerRemoteTest
{
	@Test
	public void exportedFilesAreMailedInAZip() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		// The nanoTime suffix gives the transformer id, its name and the template name values that
		// differ on every run against the same deployed server.
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST.EMAIL." + unique));
		info.setName("email-" + unique);
		info.setImplementationClass(EmailTransformer.class.getName());
		info.setNamedLocationTransformer(true);
		TransformerService transformers = DeployedServer.bean("TransformerBean", TransformerService.class);
		TransformerInfo added = transformers.addTransformerInfo(info, session);
		// The id returned by addTransformerInfo is the one that the arguments and the template
		// refer to.
		TeamsIdentifier transformerId = added.getId();
		// its arguments by number (1 package type, 2 files, 3 to, 4 from, 5 subject, 6 body, 7 mail server), each the user's
		for (String name : new String[] { "PACKAGE_TYPE", "FILES", "TO", "FROM", "SUBJECT", "BODY", "EMAIL_SERVER" })
		{
			TransformerArgument argument = new TransformerArgument();
			argument.setTransformerID(transformerId);
			argument.setLegacyTransformerId(new TeamsNumberIdentifier(added.getLegacyId()));
			argument.setName(name);
			argument.setRequired(false);
			// The data type, option type and display mode are each picked from the server's
			// shipped lists by their toString name.
			argument.setDataType(named(transformers.retrieveAllArgumentDataTypes(session).values(), "STRING"));
			argument.setOptionType(named(transformers.retrieveAllArgumentOptionTypes(session).values(), "TEXT"));
			argument.setDisplay(named(transformers.retrieveAllArgumentDisplayModes(session).values(), "EDITABLE"));
			transformers.addTransformerArgument(argument, session);
		}
		ExportList list = new ExportList(null, false, null, null);
		TreeSet<String> exported = new TreeSet<String>();
		for (AssetIdentifier id : ImportedAssets.importAssets("mailed", 2))
		{
			list.getElementList().add(new AssetExportElement(id));
		}
		ExportRequest request = new ExportRequest();
		ExportContentRequest content = new ExportContentRequest();
		// Asking for master content puts the asset files into the export directory that the
		// delivery reads.
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		ExportResult result = DeployedServer.bean("ExportBean", ExportService.class).submitExportJob(list, request, session);
		// A sorted set lets the names be compared with the zip's entries whatever their order.
		for (String file : result.getExportDir().list())
		{
			exported.add(file);
		}
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		// The mail server is the host of the JNDI provider URL, which is the deployed server's
		// host.
		String host = URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost();
		DeliveryTemplate template = new DeliveryTemplate();
		template.setTransformerId(transformerId);
		template.setName("mail-" + unique);
		// The template is stored first and takes the id it is given; its values are set
		// afterwards.
		template.setId(transformers.addTransformerInstance(template, session));
		// Values are keyed by argument number, and number 2 (files) is left out. In this list the
		// sender, argument 4, sits at index 2.
		template.setAttributeValues(new ArrayList<TransformerInstanceValue>(Arrays.asList(new TransformerInstanceValue(1, "-package_zip"),
			new TransformerInstanceValue(3, ann.getEmailAddress() + ";" + bob.getEmailAddress()),
			new TransformerInstanceValue(4, "exports@mail.example"), new TransformerInstanceValue(5, "Your export"),
			new TransformerInstanceValue(6, "The files are attached."), new TransformerInstanceValue(7, host))));

		InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template, request);

		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Your export", mails.get(0).getSubject());
			Multipart parts = (Multipart) mails.get(0).getContent();
			// There are exactly two parts: the zip as an attachment first, and the body text
			// second.
			assertEquals(2, parts.getCount());
			assertEquals(Part.ATTACHMENT, parts.getBodyPart(0).getDisposition());
			assertEquals("export.zip", parts.getBodyPart(0).getFileName());
			TreeSet<String> zipped = new TreeSet<String>();
			// Only the entry names are read; the entries' contents are not compared.
			try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(0).getInputStream()))
			{
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				{
					zipped.add(entry.getName());
				}
			}
			assertEquals(exported, zipped);
			assertEquals("The files are attached.", Mailbox.text(parts.getBodyPart(1)));
		}

		// Replaces the sender at index 2 with an empty string and leaves every other value as it
		// was in the first delivery.
		template.getAttributeValues().set(2, new TransformerInstanceValue(4, ""));
		try
		{
			InServer.task(PerformNamedLocationTransformationTask.class, session, result.getExportDirectoryId(), template, request);
			fail("mailed without a sender");
		}
		catch (BaseTeamsException e)
		{
			// The refusal arrives as a BaseTeamsException carrying this message id.
			assertEquals("message.error.export.asset.delivery.failed", e.getMessageId());
		}
	}

	/** As an export's job transformer its options are read by place: package type, files, "-to" recipients, sender, subject, body, server. */
	@Test
	public void exportJobTransformerMailsTheExportedFiles() throws Exception
	{
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		TransformerArguments mail = new TransformerArguments();
		// The options are positional: package type, files, recipients prefixed with -to, then
		// sender, subject, body and server.
		mail.setTransformerId(Deliveries.transformer(EmailTransformer.class, false, new String[] { "PACKAGE_TYPE", "FILES", "TO", "FROM", "SUBJECT", "BODY",
			"EMAIL_SERVER" }, "-package_none", "@files", "-to " + ann.getEmailAddress() + ";" + bob.getEmailAddress(), "exports@mail.example",
			"Your job export", "The files are attached.", Deliveries.host()));
		ExportRequest request = Deliveries.request();
		// Set as a job transformer, it runs inside the export, so no delivery task is started
		// here.
		request.setExportJobTransformers(Collections.singletonList(mail));
		// The nanoTime suffix keeps the export name unique.
		Deliveries.export("mailed-" + System.nanoTime(), ImportedAssets.importAssets("job-mailed", 2), request, DeployedServer.session());
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Your job export", mails.get(0).getSubject());
		}
	}

	/** The type of the given name among the shipped ones. */
	private static <T> T named(Collection<T> types, String name)
	{
		// get() throws NoSuchElementException when no shipped type has that name, so the test
		// fails at once.
		return types.stream().filter(type -> name.equals(type.toString())).findFirst().get();
	}
}
