package com.eldanex.server.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.prefs.Preferences;

import evsara.admin.security.SecDbConnector;

/**
 * The keyframe thumbnail upgrade, run from its main with the JDBC URL and login of $TEAMS_HOME's
 * database: the image's bytes are stored in every keyframe of the asset, and the keyframes of other
 * assets are left as they were.
 */
public class AddKeyframeBlobTest
{
	@Test
	public void imageIsStoredInEveryKeyframeOfTheAsset() throws Exception
	{
		byte[] image = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		File dir = Files.createTempDirectory("keyframes").toFile();
		Files.write(new File(dir, "frame.jpg").toPath(), image);
		DatabaseLoginCredentials login = new DatabaseLoginDataReader().getDatabaseLoginData();
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (Statement st = conn.createStatement())
		{
			st.executeUpdate("insert into VIDEO_KEYFRAMES (ID, UOI_ID, TIME_SMPTE, TIME_MSEC) values"
					+ " (-7401, 'kb-video', '00:00:00:00', 0), (-7402, 'kb-video', '00:00:02:00', 2000), (-7403, 'kb-other', '00:00:00:00', 0)");

			// the image is given by its name, in the directory the tool runs in
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), AddKeyframeBlob.class.getName(), "kb-video", "frame.jpg", "postgresql",
					Preferences.getPreference("COMMON", "SERVER", "DB_URL"), login.getUser(), login.getPassword())
				.directory(dir).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 0, p.waitFor());

			ResultSet rs = st.executeQuery("select ID, THUMBNAIL from VIDEO_KEYFRAMES where ID in (-7401, -7402, -7403) order by ID");
			assertTrue(rs.next());
			assertNull(out, rs.getBytes(2));
			assertTrue(rs.next());
			assertArrayEquals(out, image, rs.getBytes(2));
			assertTrue(rs.next());
			assertArrayEquals(out, image, rs.getBytes(2));
		}
		finally
		{
			try (Statement st = conn.createStatement())
			{
				st.executeUpdate("delete from VIDEO_KEYFRAMES where ID in (-7401, -7402, -7403)");
			}
			db.closeSecDatabase(conn);
		}
	}
}
