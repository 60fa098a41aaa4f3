package com.weldero.server.job.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Which job definition files the activity publisher merges (ActivityUtils reads the job folder without base.xml).
 */
public class JobXMLParserTest {

	@Test
	public void jobFilesAreTheXmlFilesOtherThanTheExcludedOne() throws Exception {
		File dir = Files.createTempDirectory("jobs").toFile();
		new File(dir, "base.xml").createNewFile();
		new File(dir, "ImportJob.XML").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "custom").mkdir();
		List<File> files = JobXMLParser.getFiles(dir.getAbsolutePath(), "base.xml");
		assertEquals(1, files.size());
		assertEquals("ImportJob.XML", files.get(0).getName());
	}
}
