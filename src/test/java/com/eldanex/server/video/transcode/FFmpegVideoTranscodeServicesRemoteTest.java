/*
 * Runs the transcode path against a live server. Each test first makes small test-pattern clips
 * with the ffmpeg command line. It then submits them through a server task, polls the job status
 * until it leaves QUEUED and STARTED, and moves the results with one of the two move tasks. The
 * helpers are called in that order because a move before the job ends has no output to take. Asset
 * names carry System.nanoTime so repeated runs on a shared server do not clash.
 */
package com.eldanex.server.video.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.video.task.ExtractVideoMetadataTask;
import com.eldanex.server.video.task.GetTranscodeStatusTask;
import com.eldanex.server.video.task.MoveExportTranscodeResultsTask;
import com.eldanex.server.video.task.MoveTranscodeResultsTask;
import com.eldanex.server.video.task.SubmitVideoForTranscodeTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.helper.TranscodeStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The video transcode service (VIDEO/TRANSCODE/VIDEO_TRANSCODE_CLASS, FFmpegVideoTranscodeServices) on the deployed
 * server: SubmitVideoForTranscodeTask queues two videos (options VIDEO_TRANSCODE_JOB), the server's job processor
 * transcodes them, GetTranscodeStatusTask reads their state, MoveExportTranscodeResultsTask (as an export's transcode
 * steps use it) moves each output into the export working folder (ExtractVideoMetadataTask reads it); a video whose
 * source is missing ends in ERROR and has nothing to move; a job of two sources transcodes and moves both.
 */
public class FFmpegVideoTranscodeServicesRemoteTest
{
	@Test
	public void submittedVideosAreTranscodedAndMoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		// The sources go in this temporary folder, and submit passes its path as TargetPath, so
		// the transcoder's outputs are written under the same folder.
		File dir = Files.createTempDirectory("transcode-service").toFile();
		// This is the move task's destination; it is kept apart from dir so that a moved file can
		// be told from the file the transcoder wrote.
		File working = new File(dir, "working");
		working.mkdir();
		String unique = Long.toString(System.nanoTime());
		// Two sizes let the metadata check below show that each output came from its own source:
		// the 160x120 clip must read back 160 wide and 120 high.
		for (String size : new String[] { "160x120", "320x240" })
		{
			File video = new File(dir, "clip" + size + ".mov");
			// The lavfi testsrc input makes one second at 10 frames per second, which is ten
			// frames of the given size, so no fixture file is needed.
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=" + size + ":rate=10", video.getPath())
					.redirectErrorStream(true).start();
			// With stderr merged into stdout, a nonzero exit shows ffmpeg's own output as the
			// assertion message, and reading the stream fully before waitFor keeps the pipe from
			// filling.
			assertEquals(new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, ffmpeg.waitFor());
			String asset = "video-" + size + "-" + unique;
			String jobId = submit(session, asset, video);
			assertEquals("COMPLETED", ended(session, jobId));
			File moved = move(session, asset, working, jobId);
			// The output keeps the source's base name with an .mp4 extension, so clip160x120.mov
			// becomes clip160x120.mp4.
			assertEquals(new File(working, "clip" + size + ".mp4"), moved);
			VideoData data = (VideoData) InServer.task(ExtractVideoMetadataTask.class, session, Collections.singletonList(moved.getPath()), "FFMPEG");
			assertEquals(size, data.getFrameWidth() + "x" + data.getFrameHeight());
		}
		// This file is never created, yet the submit is accepted; the failure shows only in the
		// job's final status.
		String missing = submit(session, "video-missing-" + unique, new File(dir, "missing.mov"));
		assertEquals("ERROR", ended(session, missing));
		// The move gives null when the job has no output to move.
		assertNull(move(session, "video-missing-" + unique, working, missing));
	}

	@Test
	public void everySourceFileOfAJobIsTranscoded() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		File dir = Files.createTempDirectory("transcode-sources").toFile();
		File working = new File(dir, "working");
		working.mkdir();
		File[] videos = { new File(dir, "first.mov"), new File(dir, "second.mov") };
		for (File video : videos)
		{
			// With inheritIO, ffmpeg's messages go straight to the test console instead of being
			// captured.
			assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", video.getPath())
					.inheritIO().start().waitFor());
		}
		String asset = "video-sources-" + System.nanoTime();
		// Both files go into one config, so the single job id covers both sources.
		String jobId = submit(session, asset, videos);
		assertEquals("COMPLETED", ended(session, jobId));
		// the job reads COMPLETED after each source's transcode: wait for the last one's output
		File last = new File(dir, jobId + "/generated/second.mp4");
		// This waits at most 120 × 500 ms, which is 60 seconds; if the file never appears the loop
		// just ends, and the listing assertion below fails.
		for (int i = 0; i < 120 && !last.exists(); i++)
		{
			Thread.sleep(500);
		}
		move(session, asset, working, jobId);
		// File.list returns names in no set order, so sorting keeps the comparison stable.
		String[] moved = working.list();
		Arrays.sort(moved);
		assertEquals(Arrays.asList("first.mp4", "second.mp4"), Arrays.asList(moved));
	}

	@Test
	public void plainMoveTaskMovesTheOutput() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		File dir = Files.createTempDirectory("transcode-plain").toFile();
		File video = new File(dir, "plain.mov");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", video.getPath())
				.inheritIO().start().waitFor());
		String asset = "video-plain-" + System.nanoTime();
		String jobId = submit(session, asset, video);
		assertEquals("COMPLETED", ended(session, jobId));
		// The plain move task takes the folder, asset id and job id but no export asset, and it
		// returns the output in dir itself.
		assertEquals(new File(dir, "plain.mp4"), InServer.task(MoveTranscodeResultsTask.class, session, dir, new AssetIdentifier(asset), jobId));
	}

	private static String submit(SecuritySession session, String asset, File... videos) throws Exception
	{
		VideoConfig config = new VideoConfig();
		config.setAssetId(new AssetIdentifier(asset));
		// Every source path is sent, in the order given, as one job's source list.
		config.setSrcFileNames(Arrays.stream(videos).map(File::getPath).collect(Collectors.toList()));
		config.setTranscodeJob("VIDEO_TRANSCODE_JOB");
		config.setJobType("EXPORT");
		// TargetPath comes from the first video's parent folder; in these tests all of a job's
		// sources share that folder.
		config.setAdditionalProperties("TargetPath=" + videos[0].getParent());
		return (String) InServer.task(SubmitVideoForTranscodeTask.class, session, config);
	}

	private static File move(SecuritySession session, String asset, File working, String jobId) throws Exception
	{
		AssetIdentifier id = new AssetIdentifier(asset);
		// The export asset wraps the same identifier that is passed to the move task.
		return (File) InServer.task(MoveExportTranscodeResultsTask.class, session, id, working, jobId, new ExportAsset(id, null));
	}

	/** The job's status once ended (or the last one seen after five minutes: a loaded machine). */
	private static String ended(SecuritySession session, String jobId) throws Exception
	{
		long end = System.currentTimeMillis() + 300_000;
		// The status is fetched once before the loop, so a job that has already ended returns
		// without any sleep.
		String status = ((TranscodeStatus) InServer.task(GetTranscodeStatusTask.class, session, jobId)).getStatus();
		// Any status other than QUEUED or STARTED counts as ended, for example COMPLETED or ERROR;
		// a status still STARTED at the deadline is returned, and the caller's assertion then
		// fails.
		while (("QUEUED".equals(status) || "STARTED".equals(status)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			status = ((TranscodeStatus) InServer.task(GetTranscodeStatusTask.class, session, jobId)).getStatus();
		}
		return status;
	}
}
