package com.eldanex.server.upgrade;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The checksum upgrade, run from its main, logs in through the deployed server (scripts/start.sh)
 * before it opens the database; without a licence the server refuses the login.
 */
public class ComputeChecksum2Test
{
	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ComputeChecksum2.class.getName(),
				"tsuper", "secret", "10", "jdbc:postgresql://localhost/none", "nobody", "none").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("[message.error.license.not.found]"));
	}
}
