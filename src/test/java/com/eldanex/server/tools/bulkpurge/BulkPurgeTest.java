package com.eldanex.server.tools.bulkpurge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The bulk purge, run from its main, logs in through the deployed server (scripts/start.sh) before
 * it looks for assets to purge; without a licence the server refuses the login, which the tool
 * logs (commons-logging's SimpleLog to the console here), and nothing is purged.
 */
public class BulkPurgeTest
{
	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dorg.apache.commons.logging.LogFactory=org.apache.commons.logging.impl.LogFactoryImpl",
				"-Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog",
				BulkPurge.class.getName(), "-user", "tsuper", "-password", "secret").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("[message.error.license.not.found]"));
	}
}
