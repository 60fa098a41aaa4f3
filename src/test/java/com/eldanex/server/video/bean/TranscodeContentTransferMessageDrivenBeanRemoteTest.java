package com.eldanex.server.video.bean;

import static org.junit.Assert.assertNotNull;

import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * TranscodeContentTransferMessageDrivenBean on the deployed server. Its sender, MoveTranscodedVideoContentStep, runs
 * behind its job step's login: the test sends its message (topic video/transcode-content-transfer) for two transcode
 * jobs. A job whose export working directory this server cannot reach is left alone; a job with a local one stops at
 * the handler's own login (CreateLocalSessionTask, refused by the licence check), before the transcode service
 * (VIDEO/TRANSCODE/VIDEO_TRANSCODE_CLASS) would hand over the transcoded files.
 */
public class TranscodeContentTransferMessageDrivenBeanRemoteTest
{
	@Test
	public void localJobReachesItsLoginOtherIsIgnored() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		File workingDir = Files.createTempDirectory("export-working").toFile();
		String unique = Long.toString(System.nanoTime());
		long mark = ServerLog.mark();
		send(session, "remote-" + unique, new File(workingDir, "missing").getPath());
		assertNotNull(ServerLog.await(mark, 30_000, "Ignoring non-local export job"));
		send(session, "local-" + unique, workingDir.getPath());
		assertNotNull(ServerLog.await(mark, 30_000, "(?s)Unable to process transfer transcode content request for the job:local-" + unique
				+ ".{0,400}license.not.found"));
	}

	private static void send(SecuritySession session, String transcodeJobId, String workingDir) throws Exception
	{
		DeployedServer.send("video.transcode-content-transfer", true, Map.of("TranscodeJobId", transcodeJobId, "JOB_INSTANCE_ID", 1L,
			"JobId", 1L, "MANAGEDDIRECTORY", "1", "LOGIN_ID", session.getLoginName(), "Asset Id", "asset-" + transcodeJobId,
			"ExportWorkingDir", workingDir));
	}
}
