/*
 * Checks the checksum upgrade in two ways: its main, run in a separate JVM, must fail on the
 * refused login, and the server call it makes is tried directly on three assets inserted into the
 * database. Two assets get a master file in the repository and one gets no content rows. The
 * stored checksums are read back ordered by content id, and every inserted row and the directory
 * are removed by their unique prefix in a finally block.
 */
package com.eldanex.server.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.eldanex.test.Database.prepare;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.TeamsConstants;
import com.eldanex.content.services.ContentServices;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

/**
 * The checksum upgrade, run from its main, logs in through the deployed server (scripts/start.sh)
 * before it opens the database; without a licence the server refuses the login. The server call it
 * makes for each batch, tried with the internal session on assets whose master content is a file of
 * the repository, stores the MD5 checksum of each master file and skips an asset without content.
 */
public class ComputeChecksum2Test
{
	@Test
	public void checksumsOfTheMasterFilesAreStored() throws Exception
	{
		// A new JVM with this test's classpath runs the upgrade's main, so its process exit and
		// output do not affect the test JVM; the arguments are passed as they stand.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ComputeChecksum2.class.getName(),
				"tsuper", "secret", "10", "jdbc:postgresql://localhost/none", "nobody", "none").redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe;
		// stderr is merged into it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("[message.error.license.not.found]"));

		// The nanosecond prefix keeps rows and directory apart from earlier runs and lets the
		// cleanup match them with LIKE.
		String prefix = "ck" + System.nanoTime() + "-";
		File dir = new File(TeamsConstants.getTeamsRepositoryHomeString(), prefix);
		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			dir.mkdirs();
			String[] texts = { "hello", "world" };
			for (int i = 0; i < texts.length; i++)
			{
				String id = prefix + i;
				Files.write(new File(dir, id + ".txt").toPath(), texts[i].getBytes(StandardCharsets.UTF_8));
				// CONTENT_PATH is relative to the repository home, e.g. prefix/prefix0.txt; the
				// size 5 matches both five-byte texts.
				prepare(conn, "insert into CONTENT_INFOS (CONTENT_ID, NAME, CONTENT_KIND, MIME_TYPE, CONTENT_PATH, CONTENT_MANAGER_ID, CONTENT_SIZE)"
						+ " values (?, ?, 'MASTER', 'text/plain', ?, 'FILESYSTEM', 5)", id + "c", id + ".txt", prefix + "/" + id + ".txt").executeUpdate();
				prepare(conn, "insert into ASSET_CONTENT (UOI_ID, CONTENT_ID, IS_MASTER, SEQUENCE_NUM) values (?, ?, 'Y', 0)", id, id + "c").executeUpdate();
			}
			// The third asset has no ASSET_CONTENT row, so the call must skip it and store no
			// checksum.
			prepare(conn, "insert into UOIS (UOI_ID, LOGICAL_UOI_ID, VERSION, NAME, CONTENT_STATE, ASSET_STATE) values"
					+ " (?, ?, 1, 'hello', 'NORMAL', 'NORMAL'), (?, ?, 1, 'world', 'NORMAL', 'NORMAL'), (?, ?, 1, 'no content', 'NORMAL', 'NORMAL')",
					prefix + "0", prefix + "0", prefix + "1", prefix + "1", prefix + "2", prefix + "2").executeUpdate();

			ContentServices.getInstance().computeAssetChecksumAndStore(new AssetIdentifier[] { new AssetIdentifier(prefix + "0"),
					new AssetIdentifier(prefix + "1"), new AssetIdentifier(prefix + "2") }, DeployedServer.session());

			// Ordering by CONTENT_ID puts prefix0c ("hello") before prefix1c ("world"); the asset
			// without content has no row here.
			ResultSet rs = prepare(conn, "select CONTENT_CHECKSUM from CONTENT_INFOS where CONTENT_ID like ? order by CONTENT_ID", prefix + "%").executeQuery();
			rs.next();
			// The expected value is the MD5 of the five bytes "hello".
			assertEquals("5d41402abc4b2a76b9719d911017c592", rs.getString(1));
			rs.next();
			assertEquals("7d793037a0760186574b0282f2f435e7", rs.getString(1));
		}
		finally
		{
			// Runs even when an assertion fails, so no test rows or files are left behind.
			prepare(conn, "delete from ASSET_CONTENT where UOI_ID like ?", prefix + "%").executeUpdate();
			prepare(conn, "delete from CONTENT_INFOS where CONTENT_ID like ?", prefix + "%").executeUpdate();
			prepare(conn, "delete from UOIS where UOI_ID like ?", prefix + "%").executeUpdate();
			conn.close();
			FileUtils.deleteDirectory(dir);
		}
	}
}
