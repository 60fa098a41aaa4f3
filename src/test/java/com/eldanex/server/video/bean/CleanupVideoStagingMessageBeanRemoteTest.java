package com.eldanex.server.video.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * CleanupVideoStagingMessageBean on the deployed server. Its only sender is DeleteManagedDirectoryTask when deleting
 * a directory fails (VideoTranscodeHelper.sendCleanupSourceAndTranscodedDataMessage: the staged paths and the user);
 * the test sends that message as the task does: a staged directory with its files and a staged file are removed,
 * the staging area beside them stays; a message without the user (no session to clean up with) removes nothing.
 */
public class CleanupVideoStagingMessageBeanRemoteTest
{
	@Test
	public void stagedDirectoryAndFileAreRemoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		File staging = Files.createTempDirectory("video-staging").toFile();
		File directory = new File(staging, "job"), file = new File(staging, "proxy.mp4");
		assertTrue(directory.mkdir());
		Files.write(new File(directory, "source.mp4").toPath(), new byte[] { 1 });
		Files.write(file.toPath(), new byte[] { 2 });

		long mark = ServerLog.mark();
		send(null, file);
		assertNotNull(ServerLog.await(mark, 30_000, "Unable to process async cleanup of video staging message"));
		assertTrue(file.exists());
		send(session, directory, file);

		for (int i = 0; i < 120 && (directory.exists() || file.exists()); i++)
		{
			Thread.sleep(250);
		}
		assertFalse(directory.exists());
		assertFalse(file.exists());
		assertTrue(staging.exists());
	}

	/** Sends the clean-up message of the files, with the user of the session (if any). */
	private static void send(SecuritySession session, File... files) throws Exception
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : files)
		{
			paths.add(file.getPath());
		}
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("STAGED_FILES_LIST", ObjectSerializationUtils.serializeObject(paths));
		if (session != null)
		{
			message.put("PARAMETER__USER_ID", ObjectSerializationUtils.serializeObject(session.getUserId()));
		}
		DeployedServer.send("eldanex.cleanup-video-staging", false, message);
	}
}
