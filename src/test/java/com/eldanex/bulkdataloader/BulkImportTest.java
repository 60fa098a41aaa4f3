package com.eldanex.bulkdataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.eldanex.test.Database.prepare;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

/**
 * The bulk data loader's import, run from its main on a directory with an asset XML older than a
 * minute, leaves a directory that another run has locked alone, and logs in through the deployed
 * server (scripts/start.sh), which refuses the login without a licence; the XML is then moved into
 * the directory "failed". Its work after the login, tried with the internal session: the two assets of the XML are
 * imported with their content files. In files mode it takes no file younger than a minute, leaves the
 * files of a refused run in place, and imports two plain files as assets without metadata.
 */
public class BulkImportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void assetsOfTheXmlAreImported() throws Exception
	{
		String name = "bdl" + System.nanoTime();
		File dir = tmp.newFolder("in");
		Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		File xml = new File(dir, "assets.xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"Tasset.dtd\" [\n"
				+ "<!NOTATION unspecified SYSTEM \"unspecified\">\n<!ENTITY fa SYSTEM \"a.txt\" NDATA unspecified>\n"
				+ "<!ENTITY fb SYSTEM \"b.txt\" NDATA unspecified>\n]>\n<TEAMS_ASSET_FILE><ASSETS>"
				+ "<ASSET><METADATA><UOIS NAME=\"" + name + " a\"/></METADATA><CONTENT><MASTER FILE=\"fa\"/></CONTENT></ASSET>"
				+ "<ASSET><METADATA><UOIS NAME=\"" + name + " b\"/></METADATA><CONTENT><MASTER FILE=\"fb\"/></CONTENT></ASSET>"
				+ "</ASSETS></TEAMS_ASSET_FILE>").getBytes(StandardCharsets.UTF_8));
		for (File f : dir.listFiles())
			f.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);

		File lock = new File(dir, ".bulkimport.lck");
		lock.createNewFile();
		assertTrue(run(dir, "xml").contains("Found lock file - abandoning operation"));
		lock.delete();
		assertTrue(run(dir, "xml").contains("[message.error.license.not.found]"));
		// the XML of a failed run is moved aside
		assertTrue(new File(dir, "failed/assets.xml").renameTo(xml));

		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Method collect = BulkImport.class.getDeclaredMethod("collectFilesToProcess", File.class, boolean.class);
		collect.setAccessible(true);
		Method performImport = BulkImport.class.getDeclaredMethod("performImport", Collection.class, boolean.class,
				TeamsIdentifier.class, Integer.class, SecuritySession.class);
		performImport.setAccessible(true);
		performImport.invoke(tool, collect.invoke(tool, dir, true), true, null, null, DeployedServer.session());

		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			ResultSet rs = prepare(conn, "select u.NAME, c.CONTENT_KIND from UOIS u join ASSET_CONTENT ac on ac.UOI_ID = u.UOI_ID"
					+ " join CONTENT_INFOS c on c.CONTENT_ID = ac.CONTENT_ID where u.NAME like ? order by u.NAME", name + "%").executeQuery();
			assertTrue(rs.next());
			assertEquals(name + " a MASTER", rs.getString(1) + " " + rs.getString(2));
			assertTrue(rs.next());
			assertEquals(name + " b MASTER", rs.getString(1) + " " + rs.getString(2));
		}
		finally
		{
			conn.close();
		}
	}

	@Test
	public void filesOfTheDirectoryAreImported() throws Exception
	{
		String name = "bdlf" + System.nanoTime();
		File dir = tmp.newFolder("files");
		File a = new File(dir, name + "a.txt");
		File b = new File(dir, name + "b.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		// files written within the last minute are not taken yet
		assertTrue(run(dir, "files").contains("No files to process"));
		a.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		b.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		assertTrue(run(dir, "files").contains("[message.error.license.not.found]"));
		// the files of a failed run stay in place for the next one
		assertTrue(a.exists() && b.exists());

		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Method collect = BulkImport.class.getDeclaredMethod("collectFilesToProcess", File.class, boolean.class);
		collect.setAccessible(true);
		Method performImport = BulkImport.class.getDeclaredMethod("performImport", Collection.class, boolean.class,
				TeamsIdentifier.class, Integer.class, SecuritySession.class);
		performImport.setAccessible(true);
		performImport.invoke(tool, collect.invoke(tool, dir, false), false, null, null, DeployedServer.session());

		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			ResultSet rs = prepare(conn, "select u.NAME, c.CONTENT_KIND, c.MIME_TYPE from UOIS u join ASSET_CONTENT ac on ac.UOI_ID = u.UOI_ID"
					+ " join CONTENT_INFOS c on c.CONTENT_ID = ac.CONTENT_ID where u.NAME like ? order by u.NAME", name + "%").executeQuery();
			assertTrue(rs.next());
			assertEquals(a.getName() + " MASTER text/plain", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			assertTrue(rs.next());
			assertEquals(b.getName() + " MASTER text/plain", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		finally
		{
			conn.close();
		}
	}

	private static String run(File dir, String mode) throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), BulkImport.class.getName(),
				"-user", "tsuper", "-password", "secret", "-dir", dir.getPath(), "-mode", mode).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
