package com.eldanex.server.video.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.video.transcode.FFmpegServerTest;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/**
 * VideoTranscodeJobProcessingMessageBean on the deployed server. Its sender is the video transcode
 * service named by VIDEO/TRANSCODE/VIDEO_TRANSCODE_CLASS (FFmpegVideoTranscodeServices): the test queues
 * transcode jobs (through VideoBean) and sends the start message as that service does. With
 * TRANSCODE_HOST localhost the job processor runs inside the server: the jobs are transcoded by
 * Debian's ffmpeg into the sizes asked for and ended; a job whose source is missing ends in error. Each
 * job's completion or failure event carries the user named in the start message and is handled (logged).
 */
public class VideoTranscodeJobProcessingMessageBeanRemoteTest
{
	@Test
	public void startMessageRunsTheQueuedJobsInTheServer() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
		File dir = Files.createTempDirectory("server-transcode").toFile();
		File video = new File(dir, "clip.mp4");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10", video.getPath())
				.redirectErrorStream(true).start();
		assertEquals(new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, ffmpeg.waitFor());
		String unique = Long.toString(System.nanoTime());
		String small = "server-a-" + unique, large = "server-b-" + unique, missing = "server-c-" + unique;
		videos.createOrUpdateVideoTranscodeJob(job(dir, small, video.getPath(), "160x120"), session);
		videos.createOrUpdateVideoTranscodeJob(job(dir, large, video.getPath(), "320x240"), session);
		videos.createOrUpdateVideoTranscodeJob(job(dir, missing, new File(dir, "missing.mp4").getPath(), "160x120"), session);

		DeployedServer.send("video.transcode-job-processor", true, Map.of("loginName", session.getLoginName(), "sessionId", session.getId()));

		assertEquals("COMPLETED", ended(videos, small, session));
		assertEquals("COMPLETED", ended(videos, large, session));
		assertEquals("ERROR", ended(videos, missing, session));
		assertEquals("160,120", FFmpegServerTest.size(new File(dir, small + ".mp4")));
		assertEquals("320,240", FFmpegServerTest.size(new File(dir, large + ".mp4")));
		// each job's completion event, raised for the user who started the processor, is handled and logged
		assertEquals("ASSET_TRANSCODE_COMPLETED " + session.getLoginName(), logged(small));
		assertEquals("ASSET_TRANSCODE_FAILED " + session.getLoginName(), logged(missing));
	}

	/** The event logged for the transcode job (WORKFLOW_LOGS), with its user, once the server has handled it. */
	private static String logged(String jobId) throws Exception
	{
		try (Connection db = Database.connect();
			PreparedStatement query = db.prepareStatement("SELECT EVENT_ID || ' ' || USER_ID FROM WORKFLOW_LOGS WHERE OBJECT_ID = ?"))
		{
			query.setString(1, jobId);
			for (int i = 0; i < 60; i++)
			{
				try (ResultSet rs = query.executeQuery())
				{
					if (rs.next())
					{
						return rs.getString(1);
					}
				}
				Thread.sleep(500);
			}
			return null;
		}
	}

	/** The job's status once the processor has ended it (or the last one seen after five minutes: a loaded machine). */
	private static String ended(VideoService videos, String jobId, SecuritySession session) throws Exception
	{
		long end = System.currentTimeMillis() + 300_000;
		String status = videos.getTranscodeJob(jobId, session).getStatus();
		while (("QUEUED".equals(status) || "STARTED".equals(status)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			status = videos.getTranscodeJob(jobId, session).getStatus();
		}
		return status;
	}

	private static VideoTranscodeJob job(File dir, String jobId, String source, String size)
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(Arrays.asList(source));
		request.setTargetPath(dir.getPath());
		request.setOutputFileName(jobId);
		request.setRequestParameters("-y -v error -i OTMM__INPUT__FILE -s " + size + " OTMM__OUTPUT__FILE.mp4");
		VideoTranscodeJob job = new VideoTranscodeJob();
		job.setJobId(jobId);
		job.setAssetId(new AssetIdentifier("video-" + jobId));
		job.setJobType("IMPORT");
		job.setStatus("QUEUED");
		job.setSubmitTime(new Date());
		job.setJobRequest(request);
		return job;
	}
}
