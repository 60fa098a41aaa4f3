package com.eldanex.server.manageddirectory.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * ManagedDirectoryBean on the deployed server: a directory is made in the seeded job working area for a
 * job, two files are staged into it and listed, it is marked staged and found by its job id;
 * a named location that is not configured is refused. Imported assets staged into a directory leave their files there.
 */
public class ManagedDirectoryBeanRemoteTest
{
	@Test
	public void directoryIsCreatedStagedAndFoundByJob() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService bean = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		long jobId = System.nanoTime();
		try
		{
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
		String[] files = bean.retrieveFiles(id, false, session);
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].endsWith("a.txt") && files[1].endsWith("b.txt"));

		assertFalse(bean.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
		bean.contentStaged(id, session);
		ManagedDirectory byJob = bean.retrieveManagedDirectoryByJobId(jobId, session);
		assertEquals(id.asString(), byJob.getManagedDirectoryId().asString());
		assertTrue(byJob.isContentStaged());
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

		bean.stageAssets(assets, id, session);

		String[] files = bean.retrieveFiles(id, true, session);
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].contains("/masterContent/staged-") && files[0].endsWith("-0.txt") && files[1].endsWith("-1.txt"));
		assertTrue(bean.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
	}
}
