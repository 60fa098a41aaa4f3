/*
 * Checks two behaviours of JobXMLParser: getFiles keeps only .xml files, matched
 * case-insensitively, minus the named exclusion, and getSteps throws BaseTeamsException when a
 * file in the custom jobs folder cannot be parsed.
 */
package com.weldero.server.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
		// Neither notes.txt nor this subdirectory may be returned, so the expected count of 1 is
		// ImportJob.XML alone.
		new File(dir, "custom").mkdir();
		List<File> files = JobXMLParser.getFiles(dir.getAbsolutePath(), "base.xml");
		assertEquals(1, files.size());
		assertEquals("ImportJob.XML", files.get(0).getName());
	}

	@Test
	public void aJobFileThatCannotBeParsedFailsTheStepsLookup() throws Exception {
		File custom = new File(TeamsConstants.TEAMS_HOME_DIR, "data/jobs/custom");
		boolean made = custom.mkdirs();
		File broken = new File(custom, "broken" + System.nanoTime() + ".xml");
		// The elements are never closed, so the file cannot be parsed as XML.
		Files.write(broken.toPath(), "<beans><batch:job id=\"Broken\">".getBytes(StandardCharsets.UTF_8));
		// Clearing JOB_INFO makes getSteps read the folder again instead of giving results cached
		// before the broken file existed.
		CacheManager.getInstance().removeCachedCategory("JOB_INFO");
		try {
			JobXMLParser.getSteps();
			fail("the steps were read without " + broken.getName());
		} catch (BaseTeamsException e) {
			// expected
		} finally {
			broken.delete();
			// The folder is removed only when this test created it, so an existing custom folder
			// stays.
			if (made) {
				custom.delete();
			}
			CacheManager.getInstance().removeCachedCategory("JOB_INFO");
		}
	}
}
