package com.eldanex.server.tools.bulkimport;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bulk import, run from its main on a directory with a file older than a minute, logs in through
 * the deployed server (scripts/start.sh); without a licence the server refuses the login, and the
 * file stays where it was.
 */
public class BulkImportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		File dir = tmp.newFolder("in");
		File file = new File(dir, "photo.jpg");
		Files.write(file.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		file.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), BulkImport.class.getName(),
				"-user", "tsuper", "-password", "secret", "-dir", dir.getPath(), "-mode", "files").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("[message.error.license.not.found]"));
		assertTrue(file.isFile());
	}
}
