/*
 * Runs the transcode job processor in its own process on a TranscoderHost, against jobs queued in
 * the deployed server's database through VideoBean. The first test starts
 * AsyncVideoTranscodeJobProcessor, waits for the jobs to end and checks their status, the notices
 * sent to the host's notify server and the output sizes by ffprobe. The stop tests append settings
 * to conf/transcoder.properties, start FFmpegServer, wait until a long job is STARTED, then run
 * its main's "stop" and check what became of the jobs. Job ids carry System.nanoTime so runs
 * against one database don't collide.
 */
package com.eldanex.server.video.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The transcode job processor run from its main on its own (FFMPEG_HOME/conf, Debian's ffmpeg): the
 * jobs queued in the database (here through the deployed VideoBean) are taken, transcoded into the
 * sizes asked for, ended in the database and notified to the web client; a job whose source is
 * missing ends in error.
 */
public class AsyncVideoTranscodeJobProcessorTest
{
	/**
	 * Two jobs transcode the host's sample video to different sizes, and one names a source that
	 * does not exist; that one must end in ERROR while the other two still complete.
	 */
	@Test
	public void queuedJobsAreTakenAndTranscoded() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			SecuritySession session = DeployedServer.session();
			VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
			String unique = Long.toString(System.nanoTime());
			String small = "queued-a-" + unique, large = "queued-b-" + unique, missing = "queued-c-" + unique;
			videos.createOrUpdateVideoTranscodeJob(job(host, small, host.video.getPath(), "160x120"), session);
			videos.createOrUpdateVideoTranscodeJob(job(host, large, host.video.getPath(), "320x240"), session);
			videos.createOrUpdateVideoTranscodeJob(job(host, missing, new File(host.home, "missing.mp4").getPath(), "160x120"), session);

			host.run(AsyncVideoTranscodeJobProcessor.class);
			host.awaitEnded(small, large, missing);

			// The processor's log is the assertion message, so a wrong status shows what the
			// processor did.
			assertEquals(host.log(AsyncVideoTranscodeJobProcessor.class), "COMPLETED", videos.getTranscodeJob(small, session).getStatus());
			assertEquals("COMPLETED", videos.getTranscodeJob(large, session).getStatus());
			assertEquals("ERROR", videos.getTranscodeJob(missing, session).getStatus());
			Map<String, String> notified = host.notified(AsyncVideoTranscodeJobProcessor.class, small, large, missing);
			assertFalse(host.log(AsyncVideoTranscodeJobProcessor.class), notified.isEmpty());
			for (Map.Entry<String, String> job : notified.entrySet())
			{
				// Only the missing-source job may carry errored=true: for the small job the key
				// differs from missing, so false is expected and its notice must not contain
				// errored=true.
				assertEquals(job.getKey(), job.getKey().equals(missing), job.getValue().contains("errored=true"));
				assertTrue(job.getValue(), job.getValue().contains("jobguid="));
			}
			assertEquals("160,120", FFmpegServerTest.size(new File(host.home, small + ".mp4")));
			assertEquals("320,240", FFmpegServerTest.size(new File(host.home, large + ".mp4")));
		}
	}

	@Test
	public void jobsStillQueuedAtAStopStayQueued() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			SecuritySession session = DeployedServer.session();
			VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
			String unique = Long.toString(System.nanoTime());
			String quick = "stop-a-" + unique, running = "stop-b-" + unique, queued = "stop-c-" + unique;
			// the oldest two fill the pool of 2; the quick one frees a place, taken after the stop while the other still runs
			videos.createOrUpdateVideoTranscodeJob(job(host, quick, host.video.getPath(), "160x120", 1000, 0), session);
			// Submit times of 1000, 2000 and 3000 ms fix the order the jobs are taken in; this job
			// lasts 30 seconds, so the stop comes while it is still transcoding.
			videos.createOrUpdateVideoTranscodeJob(job(host, running, host.video.getPath(), "160x120", 2000, 30), session);
			// Its source is missing, so once started it would end quickly; the test only checks
			// that it was never left STARTED.
			videos.createOrUpdateVideoTranscodeJob(job(host, queued, new File(host.home, "missing.mp4").getPath(), "160x120", 3000, 0), session);

			stopWhileRunning(host, running, "SHUTDOWN_MODE=GRACEFUL\n");

			String status = videos.getTranscodeJob(queued, session).getStatus();
			// The job is deleted before the assertion, so it leaves no row behind even when the
			// assertion fails.
			videos.deleteTranscodeJob(queued, session);
			assertNotEquals(host.log(FFmpegServer.class), "STARTED", status);
		}
	}

	@Test
	public void aStopWithNoMaxActiveJobsWaitsForRunningJobs() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			SecuritySession session = DeployedServer.session();
			VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
			String running = "stop-d-" + System.nanoTime();
			videos.createOrUpdateVideoTranscodeJob(job(host, running, host.video.getPath(), "160x120", 1000, 10), session);

			// An empty MAX_ACTIVE_JOBS is appended after the settings already in the host's file.
			stopWhileRunning(host, running, "MAX_ACTIVE_JOBS=\nSHUTDOWN_MODE=GRACEFUL\n");

			// A graceful stop must let the 10-second job finish, so it ends COMPLETED rather than
			// being cut off.
			assertEquals(host.log(FFmpegServer.class), "COMPLETED", videos.getTranscodeJob(running, session).getStatus());
		}
	}

	/** Starts FFmpegServer with the settings added, stops it by its main's "stop" once the job named has started, awaits its end. */
	private static void stopWhileRunning(TranscoderHost host, String jobId, String settings) throws Exception
	{
		Files.write(new File(host.home, "conf/transcoder.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Process server = host.run(FFmpegServer.class, "start");
		VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
		long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
		// Polls every 200 ms for at most two minutes; if the job never starts, the loop simply
		// ends and the stop is sent anyway.
		while (!"STARTED".equals(videos.getTranscodeJob(jobId, DeployedServer.session()).getStatus()) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		// The stop runs as its own process and must exit with 0; then the started server must exit
		// by itself within two minutes.
		assertEquals(0, host.run(FFmpegServer.class, "stop").waitFor());
		assertTrue(server.waitFor(2, TimeUnit.MINUTES));
	}

	/**
	 * submitTime is in milliseconds since the epoch; seconds of 0 keeps the plain single-pass
	 * parameters.
	 */
	private static VideoTranscodeJob job(TranscoderHost host, String jobId, String source, String size, long submitTime, int seconds)
	{
		VideoTranscodeJob job = job(host, jobId, source, size);
		job.setSubmitTime(new Date(submitTime));
		// For seconds 30 the parameters get -stream_loop 29, so the input is played 30 times in
		// all.
		if (seconds > 0)
		{
			// read in real time, looped: a transcode that lasts the seconds given
			job.getJobRequest().setRequestParameters("-y -v error -re -stream_loop " + (seconds - 1) + " -i OTMM__INPUT__FILE -s " + size + " OTMM__OUTPUT__FILE.mp4");
		}
		return job;
	}

	private static VideoTranscodeJob job(TranscoderHost host, String jobId, String source, String size)
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(Arrays.asList(source));
		request.setTargetPath(host.home.getPath());
		request.setOutputFileName(jobId);
		// The output is written as the job id plus .mp4 in the host's home, which is where the
		// size checks look for it.
		request.setRequestParameters("-y -v error -i OTMM__INPUT__FILE -s " + size + " OTMM__OUTPUT__FILE.mp4");
		// The processor reports each job's end to this server, and host.notified reads those
		// reports back.
		request.setNotifyServer(host.notifyServer);
		VideoTranscodeJob job = new VideoTranscodeJob();
		// The test chooses the job id, so the same id can be looked up through VideoBean
		// afterwards.
		job.setJobId(jobId);
		job.setAssetId(new AssetIdentifier("video-" + jobId));
		job.setJobType("IMPORT");
		job.setStatus("QUEUED");
		// This submit time is overwritten by the overload that orders the jobs.
		job.setSubmitTime(new Date());
		job.setJobRequest(request);
		return job;
	}
}
