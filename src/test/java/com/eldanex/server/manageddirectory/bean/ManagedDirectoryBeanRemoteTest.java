/*
 * Each test gets ManagedDirectoryBean and makes directories in named locations, with names kept
 * unique by nanoTime. It checks both the bean's answers and the file system at
 * getFullyQualifiedPath, so the test must run where the server's directories can be read. A
 * directory is found by its job id only if the request had one set, and staged content is listed
 * through retrieveFiles.
 */
package com.eldanex.server.manageddirectory.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * ManagedDirectoryBean on the deployed server: a directory is made in the seeded job working area for a
 * job, two files are staged into it and listed, it is marked staged and found by its job id;
 * a named location that is not configured is refused, none given is the import working area. Imported assets staged into a directory leave their files there.
 * Deleted directories lose their row and folder (an unknown id is refused by the task); content staged without a name
 * is written under the name returned.
 */
public class ManagedDirectoryBeanRemoteTest
{
	@Test
	public void directoryIsCreatedStagedAndFoundByJob() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService bean = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		// The same nanoTime value serves as the job id and as the suffix of the directory name.
		long jobId = System.nanoTime();
		try
		{
			// An area that is not configured fails with the import create-directory message id,
			// before any job directory is made.
			bean.createManagedDirectory(new ManagedDirectory("NO_SUCH_AREA", null, "md-" + jobId), session);
			fail("a directory was made in an area that is not configured");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.import.create.manageddir.failed", e.getMessageId());
		}

		ManagedDirectory request = new ManagedDirectory("JOB_WORKING_AREA", null, "md-" + jobId);
		request.setJobId(jobId);
		ManagedDirectory directory = bean.createManagedDirectory(request, session);
		TeamsIdentifier id = directory.getManagedDirectoryId();
		assertTrue(new File(directory.getFullyQualifiedPath()).isDirectory());
		bean.stageContentToFileName("first".getBytes(StandardCharsets.UTF_8), "a.txt", id, session);
		bean.stageContentToFileName("second".getBytes(StandardCharsets.UTF_8), "b.txt", id, session);
		// Listed with false as the second argument. The names are sorted because the order is not
		// fixed, and endsWith is used because entries may carry more than the bare file name.
		String[] files = bean.retrieveFiles(id, false, session);
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].endsWith("a.txt") && files[1].endsWith("b.txt"));

		// Staging files by name does not mark the directory staged; only the contentStaged call
		// below does.
		assertFalse(bean.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
		bean.contentStaged(id, session);
		ManagedDirectory byJob = bean.retrieveManagedDirectoryByJobId(jobId, session);
		// The ids are compared as strings, not as identifier objects.
		assertEquals(id.asString(), byJob.getManagedDirectoryId().asString());
		assertTrue(byJob.isContentStaged());
	}

	@Test
	public void directoryWithoutNamedLocationIsMadeInTheImportWorkingArea() throws Exception
	{
		// A null named location falls back to the import working area.
		ManagedDirectory directory = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class)
			.createManagedDirectory(new ManagedDirectory(null, null, "default-" + System.nanoTime()), DeployedServer.session());

		assertEquals("IMPORT_WORKING_AREA", directory.getNamedLocation());
		assertTrue(new File(directory.getFullyQualifiedPath()).isDirectory());
	}

	@Test
	public void stagedAssetsLeaveTheirFilesInTheDirectory() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService bean = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		long jobId = System.nanoTime();
		ManagedDirectory request = new ManagedDirectory("JOB_WORKING_AREA", null, "staged-" + jobId);
		request.setJobId(jobId);
		TeamsIdentifier id = bean.createManagedDirectory(request, session).getManagedDirectoryId();
		List<AssetIdentifier> assets = ImportedAssets.importAssets("staged", 2);

		// Unlike stageContentToFileName, stageAssets marks the directory staged itself, as the
		// last assertion shows.
		bean.stageAssets(assets, id, session);

		String[] files = bean.retrieveFiles(id, true, session);
		Arrays.sort(files);
		assertEquals(2, files.length);
		// With true as the second argument, the listing gives paths under masterContent. After
		// sorting, the two assets' files end in -0.txt and -1.txt.
		assertTrue(files[0].contains("/masterContent/staged-") && files[0].endsWith("-0.txt") && files[1].endsWith("-1.txt"));
		assertTrue(bean.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
	}

	@Test
	public void directoriesAreDeletedWithTheirFolders() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService bean = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		// Runs twice, each time on a directory that holds a file, so deletion must remove folders
		// that are not empty.
		for (int i = 0; i < 2; i++)
		{
			ManagedDirectory directory = bean.createManagedDirectory(new ManagedDirectory("JOB_WORKING_AREA", null, "deleted-" + System.nanoTime()), session);
			bean.stageContentToFileName("kept".getBytes(StandardCharsets.UTF_8), "a.txt", directory.getManagedDirectoryId(), session);

			bean.deleteManagedDirectory(directory.getManagedDirectoryId(), session);

			assertNull(bean.retrieveManagedDirectory(directory.getManagedDirectoryId(), session));
			assertFalse(new File(directory.getFullyQualifiedPath()).exists());
		}
		try
		{
			// An unknown id fails as a missing parameter, whose ParameterName holds the text
			// checked below.
			bean.deleteManagedDirectory(new TeamsIdentifier("no-such-directory"), session);
			fail("a directory that does not exist was deleted");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("A ManagedDirectory is required.", e.getData().get("ParameterName"));
		}
	}

	@Test
	public void stagedContentIsWrittenUnderTheNameReturned() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService bean = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		ManagedDirectory directory = bean.createManagedDirectory(new ManagedDirectory("JOB_WORKING_AREA", null, "content-" + System.nanoTime()), session);

		// stageContent picks the file name and returns it. Two calls give two names, and each file
		// holds its own bytes.
		String first = bean.stageContent("first".getBytes(StandardCharsets.UTF_8), directory.getManagedDirectoryId(), session);
		String second = bean.stageContent("second".getBytes(StandardCharsets.UTF_8), directory.getManagedDirectoryId(), session);

		assertFalse(first.equals(second));
		assertEquals("first", new String(Files.readAllBytes(new File(directory.getFullyQualifiedPath(), first).toPath()), StandardCharsets.UTF_8));
		assertEquals("second", new String(Files.readAllBytes(new File(directory.getFullyQualifiedPath(), second).toPath()), StandardCharsets.UTF_8));
	}
}
