package com.eldanex.server.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The AppleDouble conversion, run from its main, works on Oracle only (thin driver, Oracle BLOBs,
 * the COMMON.JDBC.JDBC_URL setting appended to jdbc:oracle:thin:@); where no Oracle database is
 * reached it logs the failure and exits with status 1, having changed nothing.
 */
public class CCFMAdfConvertorTest
{
	@Test
	public void withoutOracleTheConversionExitsWithStatusOne() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), CCFMAdfConvertor.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 1, p.waitFor());
		assertTrue(out, out.contains("Caught exception trying to convert apple double files."));
	}
}
