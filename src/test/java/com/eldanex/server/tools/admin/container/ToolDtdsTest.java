package com.eldanex.server.tools.admin.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.server.tools.lockunlockfields.LockUnLockUtilityDtdResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.EntityResolver;

/**
 * The DTDs under TEAMS_HOME (src/main/teams-home/data, laid out by scripts/start.sh) that the
 * container type manager and the field locking tool validate their input files with, read as the
 * tools read them (validating SAXBuilder, the tools' resolvers): a file as the tool reads it is
 * accepted, an element the tool does not know is refused.
 */
public class ToolDtdsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Document parse(String xml, EntityResolver resolver) throws Exception
	{
		File file = tmp.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		SAXBuilder builder = new SAXBuilder(true);
		builder.setEntityResolver(resolver);
		builder.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
		return builder.build(file);
	}

	private void assertRefused(String xml, EntityResolver resolver) throws Exception
	{
		try
		{
			parse(xml, resolver);
			fail("accepted: " + xml);
		}
		catch (JDOMException e)
		{
			// the validating parser refuses what the DTD does not allow
		}
	}

	@Test
	public void containerTypeFilesAreValidatedByAdminUtilityDtd() throws Exception
	{
		String head = "<?xml version=\"1.0\"?><!DOCTYPE ContainerTypes SYSTEM \"AdminUtility.dtd\"><ContainerTypes>";
		Document doc = parse(head + "<ContainerType><ID>T1</ID><Name>Type 1</Name><ModelIdentifier>ELDANEX.MODEL.BASIC FOLDER</ModelIdentifier>"
				+ "<IsActive>Y</IsActive><RestrictedToHaveSingleParent>N</RestrictedToHaveSingleParent><IsRoot>Y</IsRoot>"
				+ "<AreContainerChildrenRestricted>N</AreContainerChildrenRestricted><CanContainAssets>Y</CanContainAssets>"
				+ "<ListOfAllowedChildTypes><AllowedChildType>T2</AllowedChildType></ListOfAllowedChildTypes></ContainerType>"
				+ "<ContainerType><ID>T2</ID><Name>Type 2</Name><ModelIdentifier>ELDANEX.MODEL.BASIC FOLDER</ModelIdentifier>"
				+ "<IsActive>Y</IsActive><RestrictedToHaveSingleParent>N</RestrictedToHaveSingleParent><IsRoot>N</IsRoot>"
				+ "<AreContainerChildrenRestricted>N</AreContainerChildrenRestricted><CanContainAssets>Y</CanContainAssets>"
				+ "</ContainerType></ContainerTypes>", new AdminUtilityDtdResolver());
		assertEquals(2, doc.getRootElement().getChildren("ContainerType").size());
		assertRefused(head + "<ContainerType><Name>no id</Name></ContainerType></ContainerTypes>", new AdminUtilityDtdResolver());
	}

	@Test
	public void fieldLockFilesAreValidatedByLockUnlockUtilityDtd() throws Exception
	{
		String head = "<?xml version=\"1.0\"?><!DOCTYPE assets SYSTEM \"LockUnlockUtility.dtd\"><assets>";
		Document doc = parse(head + "<asset><id>1001</id><id>1002</id><fields><field fid=\"ELDANEX.FIELD.ASSET NAME\" lock=\"true\"/>"
				+ "<field fid=\"ELDANEX.FIELD.ASSET DESCRIPTION\" lock=\"false\"/></fields></asset></assets>",
				new LockUnLockUtilityDtdResolver());
		assertEquals(2, doc.getRootElement().getChild("asset").getChild("fields").getChildren("field").size());
		assertRefused(head + "<asset><id>1001</id><fields><field fid=\"ELDANEX.FIELD.ASSET NAME\"/></fields></asset></assets>",
				new LockUnLockUtilityDtdResolver());
	}
}
