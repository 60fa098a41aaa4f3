/*
 * Runs the upload tool and then the restore tool as separate JVMs over one pool directory and one
 * TEAMS home, deleting the repository files in between so that only the restore can bring them
 * back. The upload has to run first, because the restore reads the clip ids that the upload
 * recorded in the CENTERA_CONTENT_ADDRESS table. That table lives in the shared security database,
 * not in the temporary folder, so each test's finally block deletes the rows whose
 * OBJECT_NAME_LOCATION starts with that test's home path.
 */
package evsara.storage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evsara.admin.security.SecDbConnector;

/**
 * The Centera restore, run from its main, reads the clip ids that the upload recorded in
 * CENTERA_CONTENT_ADDRESS (database of $TEAMS_HOME) and writes each clip's content back to its
 * repository path.
 */
public class MoveContentFromCenteraTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordedClipsAreRestoredToTheirFiles() throws Exception
	{
		File home = tmp.newFolder("teams");
		File dir = new File(home, "data/repository/original/cd");
		dir.mkdirs();
		File file = new File(dir, "c.txt");
		Files.write(file.toPath(), "restored".getBytes(StandardCharsets.UTF_8));
		File pool = tmp.newFolder("pool");
		try
		{
			// The "y\n" input answers the upload's confirmation prompt, while the restore at 238
			// gets empty input.
			String upload = run(MoveContentToCentera.class, pool, home, "y\n");
			assertTrue(upload, upload.contains("Updating DB for: "));
			// With the original gone, the content check at 241 can pass only if the restore wrote
			// the file again.
			assertTrue(file.delete());

			String out = run(MoveContentFromCentera.class, pool, home, "");

			assertTrue(out, out.contains("been stored in the file " + file.getPath()));
			assertEquals("restored", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		finally
		{
			delete(home);
		}
	}

	@Test
	public void clipsOfTheSameContentAreRestoredToEachFile() throws Exception
	{
		File home = tmp.newFolder("teams");
		File dir = new File(home, "data/repository/original/cd");
		dir.mkdirs();
		File c = new File(dir, "c.txt");
		File d = new File(dir, "d.txt");
		Files.write(c.toPath(), "same".getBytes(StandardCharsets.UTF_8));
		Files.write(d.toPath(), "same".getBytes(StandardCharsets.UTF_8));
		File pool = tmp.newFolder("pool");
		try
		{
			run(MoveContentToCentera.class, pool, home, "y\n");
			// Both files hold the same bytes, so the test checks that each recorded path is
			// restored, not just one per content.
			assertTrue(c.delete() && d.delete());

			String out = run(MoveContentFromCentera.class, pool, home, "");

			assertTrue(out, c.exists() && d.exists());
		}
		finally
		{
			delete(home);
		}
	}

	/** Deletes the rows that the upload recorded for the files of home. */
	private static void delete(File home) throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (PreparedStatement ps = conn.prepareStatement("delete from CENTERA_CONTENT_ADDRESS where OBJECT_NAME_LOCATION like ?"))
		{
			// The trailing % matches every recorded path under this test's home, for example
			// home/data/repository/original/cd/c.txt.
			ps.setString(1, home.getPath() + "%");
			ps.executeUpdate();
		}
		db.closeSecDatabase(conn);
	}

	private static String run(Class<?> tool, File pool, File home, String input) throws Exception
	{
		// The child JVM uses the test's own java binary and classpath, and stderr is merged so
		// that failures appear in the returned text.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), tool.getName(), "-a", pool.getPath(), "-d", home.getPath())
				.redirectErrorStream(true).start();
		// Closing stdin after the answer gives the tool end of input, so it cannot wait for more.
		try (OutputStream in = p.getOutputStream())
		{
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read until the child closes it before waitFor, so the child never blocks
		// on a full pipe; the exit code is not returned.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
