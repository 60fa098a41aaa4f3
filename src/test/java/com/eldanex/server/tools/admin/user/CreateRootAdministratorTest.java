package com.eldanex.server.tools.admin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The root administrator tool, run from its main, reads the encrypted database login under
 * $TEAMS_HOME/servers; where none is installed it says so and exits with status 1.
 */
public class CreateRootAdministratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutDatabaseLoginTheToolExitsWithStatusOne() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DTEAMS_HOME=" + tmp.getRoot().getPath(),
				CreateRootAdministrator.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 1, p.waitFor());
		assertTrue(out, out.contains("Error creating root administrator: Exception reading database login information."));
	}
}
