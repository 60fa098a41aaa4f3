package com.eldanex.bulkdataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bulk data loader, run from its main with a DataLoader.XML, logs in through the deployed server
 * (scripts/start.sh) before it reads the file; without a licence the server refuses the login and
 * the loader exits with status 5.
 */
public class DataLoaderXmlParserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		File xml = tmp.newFile("DataLoader.xml");
		Files.write(xml.toPath(), "<DataLoader><NumberOfRecordsToBeGenerated>1</NumberOfRecordsToBeGenerated></DataLoader>".getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DataLoaderXmlParser.class.getName(),
				"-user", "tsuper", "-password", "secret", "-file", xml.getPath(), "-type", "metadata").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 5, p.waitFor());
		assertTrue(out, out.contains("[message.error.license.not.found]"));
	}
}
