package evsara.storage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Centera upload tool, run from its main (answering "y"), stores each file of
 * TEAMS_HOME/data/repository/original as a clip of the pool (the Centera stand-in keeps clips in the
 * pool's directory) before it records the clip ids in the database.
 */
public class MoveContentToCenteraTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void repositoryFilesBecomeClips() throws Exception
	{
		File home = tmp.newFolder("teams");
		File dir = new File(home, "data/repository/original/ab");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		File pool = tmp.newFolder("pool");

		String out = run(home, pool);

		assertTrue(out, out.contains("Total files uploaded: 2"));
		assertEquals(2, pool.list((d, name) -> name.endsWith(".clip")).length);
	}

	@Test
	public void filesOfTheSameContentAreBothRecorded() throws Exception
	{
		File home = tmp.newFolder("teams");
		File dir = new File(home, "data/repository/original/ab");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "same".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "same".getBytes(StandardCharsets.UTF_8));

		String out = run(home, tmp.newFolder("pool"));

		assertTrue(out, out.contains("Total files uploaded: 2"));
	}

	/** Runs the tool from its main, answering "y"; gives its output. */
	private static String run(File home, File pool) throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DTEAMS_HOME=" + home.getPath(),
				MoveContentToCentera.class.getName(), "-a", pool.getPath(), "-d", home.getPath())
				.redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream())
		{
			in.write("y\n".getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
