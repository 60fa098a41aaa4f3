package com.eldanex.server.tools.admin.container;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The container type manager, run from its main, logs in through the deployed server
 * (scripts/start.sh) before it reads its file; without a licence the server refuses the login, the
 * tool says so and leaves the container types as they are.
 */
public class ContainerTypeManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		File xml = tmp.newFile("types.xml");
		Files.write(xml.toPath(), "<CONTAINER_TYPES/>".getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ContainerTypeManager.class.getName(),
				"-user", "tsuper", "-password", "secret", "-file", xml.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("Login failed for user: tsuper"));
		assertFalse(out, out.contains("Validated user"));
	}
}
