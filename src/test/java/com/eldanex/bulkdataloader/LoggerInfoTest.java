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
 * LoggerInfo's main, run in an empty folder: it makes its log location "c:\Dataloader\logs\" there,
 * and the data loader's log, at DEBUG level, goes to Testing.log in it.
 */
public class LoggerInfoTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainLogsIntoTheFileAtItsLocation() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LoggerInfo.class.getName()).directory(tmp.getRoot())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());

		File log = new File(tmp.getRoot(), "c:\\Dataloader\\logs\\/Testing.log");
		assertTrue(out, out.contains("Writing log messages to " + log.getAbsolutePath()));
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains(" INFO LoggerInfo(Line:") && text.contains("starting"));
	}
}
