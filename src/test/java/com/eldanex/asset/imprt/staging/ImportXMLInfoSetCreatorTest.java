/*
 * Stages upload content in a temporary folder and builds a ContentBean with ContentBeanFactory
 * from a manifest. It passes the bean to ImportXMLInfoSetCreator.updateContent, which returns the
 * names of files it could not find. The job helper builds the ImportJobInfo both staging cases
 * share: the asset directory is the content folder and the XML path lies in the temporary root.
 * The import XML is expected only when nothing is missing.
 */
package com.eldanex.asset.imprt.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.eldanex.asset.imprt.util.ContentBean;
import com.eldanex.asset.imprt.util.ContentBeanFactory;
import com.eldanex.asset.imprt.util.ImportJobInfo;

/**
 * The staging of an upload fetched through a transfer scheme: the manifest (or the directory) gives
 * the content, a missing file stops the import XML, and the XML names each file as an asset's master.
 */
public class ImportXMLInfoSetCreatorTest
{
	/**
	 * Each test gets a fresh root, so the "content" folder and "7.xml" never collide between
	 * tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theImportXmlHasOneAssetPerManifestFile() throws Exception
	{
		File content = temp.newFolder("content");
		Files.write(new File(content, "a.jpg").toPath(), new byte[] { 1 });
		File manifest = new File(content, "manifest.xml");
		// The manifest lists a.jpg with a title. The title shows up as the NAME attribute of UOIS
		// and the file path as the FILE attribute of MASTER.
		Files.write(manifest.toPath(), "<files><file name=\"a.jpg\" title=\"Photo A\"/></files>".getBytes(StandardCharsets.UTF_8));
		ImportJobInfo job = job(content);

		ContentBean bean = new ContentBeanFactory().buildContentBeanFromXml(content, manifest);
		// An empty result means every file in the bean was found, which is the case in which the
		// XML gets written.
		Vector<String> bad = new ImportXMLInfoSetCreator(job, "u1").updateContent(bean);

		assertTrue(bad.isEmpty());
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(job.getLocalXmlFile()));
		assertEquals(1, xml.getElementsByTagName("ASSET").getLength());
		assertEquals("Photo A", ((Element) xml.getElementsByTagName("UOIS").item(0)).getAttribute("NAME"));
		assertTrue(((Element) xml.getElementsByTagName("MASTER").item(0)).getAttribute("FILE").endsWith("a.jpg"));
	}

	@Test
	public void aMissingFileIsReportedAndNoXmlIsWritten() throws Exception
	{
		File content = temp.newFolder("content");
		Files.write(new File(content, "a.jpg").toPath(), new byte[] { 1 });
		// none.xml is never written, yet the factory still returns a bean. gone.jpg is then added
		// with no file behind it.
		ContentBean bean = new ContentBeanFactory().buildContentBeanFromXml(content, new File(content, "none.xml"));
		bean.addContentFile("gone.jpg", null);
		ImportJobInfo job = job(content);

		Vector<String> bad = new ImportXMLInfoSetCreator(job, "u1").updateContent(bean);

		// Only the missing name is reported, not a.jpg, and no XML file is left for the incomplete
		// content.
		assertEquals(1, bad.size());
		assertEquals("gone.jpg", bad.get(0));
		assertFalse(new File(job.getLocalXmlFile()).exists());
	}

	@Test(expected = IOException.class)
	public void aManifestNamingAFileOutsideTheUploadIsRefused() throws Exception
	{
		File content = temp.newFolder("content");
		File manifest = new File(content, "manifest.xml");
		// A manifest entry whose name climbs out of the content folder with ".." makes the factory
		// throw IOException before any bean is built.
		Files.write(manifest.toPath(), "<files><file name=\"../secret\"/></files>".getBytes(StandardCharsets.UTF_8));
		new ContentBeanFactory().buildContentBeanFromXml(content, manifest);
	}

	private ImportJobInfo job(File content) throws IOException
	{
		ImportJobInfo job = new ImportJobInfo();
		job.setJobId("7");
		job.setAssetDirectory(content);
		job.setLocalXmlFile(new File(temp.getRoot(), "7.xml").getAbsolutePath());
		job.setServerDelimiter(File.separator);
		return job;
	}
}
