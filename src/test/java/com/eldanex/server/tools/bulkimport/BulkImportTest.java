package com.eldanex.server.tools.bulkimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

/**
 * The bulk import, run from its main, finds nothing to do in a directory whose files are younger than
 * a minute, leaves a directory that another run has locked alone, and with older files logs in through
 * the deployed server (scripts/start.sh), which refuses the login without a licence; the files stay
 * where they were. Its work after the login, tried with the internal session, in both modes (the files
 * of an asset XML; plain files, each an asset without metadata): it creates the import job, moves the
 * files into the job's folder, starts the import process (BPM/SERVER/DEFAULT_IMPORT) and marks the
 * folder staged, whose event routes the process's Import step (on the process server's stand-in): the
 * job is imported, the process ends with the result of the two assets, which the tool reads.
 */
public class BulkImportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void assetsOfTheXmlAreImportedThroughTheImportProcess() throws Exception
	{
		String name = "bi" + System.nanoTime();
		File dir = tmp.newFolder("in");
		Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "assets.xml").toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE TEAMS_ASSET_FILE PUBLIC "
				+ "\"-//TEAMS//DTD asset and link file//EN\" \"Tasset.dtd\" [\n<!NOTATION unspecified SYSTEM \"unspecified\">\n"
				+ "<!ENTITY fa SYSTEM \"a.txt\" NDATA unspecified>\n<!ENTITY fb SYSTEM \"b.txt\" NDATA unspecified>\n]>\n"
				+ "<TEAMS_ASSET_FILE><ASSETS>"
				+ "<ASSET><METADATA><UOIS NAME=\"" + name + " a\"/></METADATA><CONTENT><MASTER FILE=\"fa\"/></CONTENT></ASSET>"
				+ "<ASSET><METADATA><UOIS NAME=\"" + name + " b\"/></METADATA><CONTENT><MASTER FILE=\"fb\"/></CONTENT></ASSET>"
				+ "</ASSETS></TEAMS_ASSET_FILE>").getBytes(StandardCharsets.UTF_8));
		assertTrue(run(dir, "xml").contains("No files to process"));
		for (File f : dir.listFiles())
			f.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		assertTrue(run(dir, "xml").contains("[message.error.license.not.found]"));
		assertTrue(new File(dir, "a.txt").isFile());

		SecuritySession session = DeployedServer.session();
		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Method collect = BulkImport.class.getDeclaredMethod("collectFilesToProcess", File.class, boolean.class);
		collect.setAccessible(true);
		Collection<?> files = (Collection<?>) collect.invoke(tool, dir, true);
		Method performImport = BulkImport.class.getDeclaredMethod("performImport", Collection.class, boolean.class, TeamsIdentifier.class,
				Integer.class, boolean.class, boolean.class, String.class, boolean.class, boolean.class, SecuritySession.class, boolean.class);
		performImport.setAccessible(true);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> running = executor.submit(() -> performImport.invoke(tool, files, true, null, null, false, false, null, false, false, session, true));
		running.get(2, TimeUnit.MINUTES);
		executor.shutdown();
		assertEquals(2, importProcess(dir, session).getAssetImportResult().getSuccessfulAssetIdMap().size());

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
		// the content files were moved into the job's folder
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void filesOfTheDirectoryAreImportedThroughTheImportProcess() throws Exception
	{
		String name = "bif" + System.nanoTime();
		File dir = tmp.newFolder("files");
		File a = new File(dir, name + "a.txt");
		File b = new File(dir, name + "b.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		a.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		b.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);
		// a directory that another run has locked is left alone
		File lock = new File(dir, ".bulkimport.lck");
		lock.createNewFile();
		assertTrue(run(dir, "files").contains("Found lock file - abandoning operation"));
		lock.delete();
		assertTrue(run(dir, "files").contains("[message.error.license.not.found]"));
		assertTrue(a.isFile() && b.isFile());

		SecuritySession session = DeployedServer.session();
		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Method collect = BulkImport.class.getDeclaredMethod("collectFilesToProcess", File.class, boolean.class);
		collect.setAccessible(true);
		Collection<?> files = (Collection<?>) collect.invoke(tool, dir, false);
		Method performImport = BulkImport.class.getDeclaredMethod("performImport", Collection.class, boolean.class, TeamsIdentifier.class,
				Integer.class, boolean.class, boolean.class, String.class, boolean.class, boolean.class, SecuritySession.class, boolean.class);
		performImport.setAccessible(true);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> running = executor.submit(() -> performImport.invoke(tool, files, false, null, null, false, false, null, false, false, session, true));
		running.get(2, TimeUnit.MINUTES);
		executor.shutdown();
		assertEquals(2, importProcess(dir, session).getAssetImportResult().getSuccessfulAssetIdMap().size());

		// each file is an asset named after it, its master content of the mime type of its extension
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
		assertFalse(a.exists());
	}

	@Test
	public void originalOfAFailedCopiedFileIsKept() throws Exception
	{
		File dir = tmp.newFolder("copied");
		File a = new File(dir, "first file.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		File work = new File(dir, "1");
		work.mkdir();
		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Asset asset = new Asset();
		asset.setMasterContentInfo(new ContentInfo(a));
		// the file is copied into the job's folder, its import fails, then the originals of the copies are deleted
		Method move = BulkImport.class.getDeclaredMethod("moveContent", ContentInfo.class, String.class, File.class, boolean.class);
		move.setAccessible(true);
		move.invoke(tool, asset.getMasterContentInfo(), dir.getAbsolutePath(), work, true);
		Method dump = BulkImport.class.getDeclaredMethod("dumpFailedImportJob", List.class, File.class);
		dump.setAccessible(true);
		dump.invoke(tool, Collections.singletonList(new ImportAsset(asset)), work);
		Method cleanup = BulkImport.class.getDeclaredMethod("performCleanup");
		cleanup.setAccessible(true);
		cleanup.invoke(tool);
		assertTrue(a.isFile());
	}

	@Test
	public void batchWhoseJobCannotBeCreatedIsReportedAsFailed() throws Exception
	{
		File dir = tmp.newFolder("nojob");
		File a = new File(dir, "a.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		File text = new File(dir, "a-text.txt");
		Files.write(text.toPath(), "text".getBytes(StandardCharsets.UTF_8));
		BulkImport tool = new BulkImport();
		Field importDirectory = BulkImport.class.getDeclaredField("_importDirectory");
		importDirectory.setAccessible(true);
		importDirectory.set(tool, dir);
		Asset asset = new Asset();
		asset.setMasterContentInfo(new ContentInfo(a));
		ImportAsset importAsset = new ImportAsset(asset);
		importAsset.setTextContentFilePath(text.getPath());
		// a session the server does not know: the import job is not created
		Method performImport = BulkImport.class.getDeclaredMethod("performImport", List.class, SecuritySession.class, Integer.class,
				boolean.class, String.class);
		performImport.setAccessible(true);
		assertNull(performImport.invoke(tool, Collections.singletonList(importAsset), new SecuritySession(), null, false, null));
		assertTrue(new File(dir, "failed/FailedImportFileNames.log").isFile() && text.isFile());
	}

	/** The context of the tool's DefaultImport process of the job whose folder lies below dir, which has ended. */
	private static ImportJobProcessContext importProcess(File dir, SecuritySession session) throws Exception
	{
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		for (ProcessInstance<ProcessInstanceContext> candidate : bpm.<ProcessInstanceContext>retrieveAllProcessInstances(session))
		{
			if (!"DefaultImport".equals(candidate.getName()))
				continue;
			ProcessInstance<ProcessInstanceContext> process = bpm.retrieveProcessInstanceWithContext(session, candidate.getId(), true);
			if (process.getProcessInstanceContext() instanceof ImportJobProcessContext
					&& ((ImportJobProcessContext) process.getProcessInstanceContext()).getImportJob().getRootContentDirectory().startsWith(dir.getPath()))
			{
				assertEquals(ProcessInstanceStatus.COMPLETED, process.getStatus());
				return (ImportJobProcessContext) process.getProcessInstanceContext();
			}
		}
		throw new AssertionError("no import process was started");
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
