package com.eldanex.server.video.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.transcode.helper.FFMpegTranscodeHelper;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The FFmpeg transcode server run from its main (FFMPEG_HOME/conf, Debian's ffmpeg): jobs sent over
 * its socket, as the transcode service of the server sends them, are registered in the database
 * (their ids answered), transcoded by its job processor into the sizes asked for, ended in the
 * database and notified to the web client; a job whose source is missing ends in error. Its main's
 * "stop" ends it, and its database connection pool is closed on the way out.
 */
public class FFmpegServerTest
{
	@Test
	public void jobsSentOverTheSocketAreTranscoded() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			Process server = host.run(FFmpegServer.class, "start");
			String unique = Long.toString(System.nanoTime());
			String small = send(host, "socket-a-" + unique, host.video.getPath(), "160x120");
			String large = send(host, "socket-b-" + unique, host.video.getPath(), "320x240");
			String missing = send(host, "socket-c-" + unique, new File(host.home, "missing.mp4").getPath(), "160x120");

			host.awaitEnded(small, large, missing);

			VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
			assertEquals(host.log(FFmpegServer.class), "COMPLETED", videos.getTranscodeJob(small, DeployedServer.session()).getStatus());
			assertEquals("COMPLETED", videos.getTranscodeJob(large, DeployedServer.session()).getStatus());
			assertEquals("ERROR", videos.getTranscodeJob(missing, DeployedServer.session()).getStatus());
			Map<String, String> notified = host.notified(FFmpegServer.class, small, large, missing);
			assertFalse(host.log(FFmpegServer.class), notified.isEmpty());
			for (Map.Entry<String, String> job : notified.entrySet())
			{
				assertEquals(job.getKey(), job.getKey().equals(missing), job.getValue().contains("errored=true"));
				assertTrue(job.getValue(), job.getValue().contains("jobguid="));
			}
			assertEquals("160,120", size(new File(host.home, "out/" + small + "/generated/out.mp4")));
			assertEquals("320,240", size(new File(host.home, "out/" + large + "/generated/out.mp4")));

			assertEquals(0, host.run(FFmpegServer.class, "stop").waitFor());
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aJobWithoutSubmitTimeIsRegistered() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			host.run(FFmpegServer.class, "start");
			String unsubmitted = send(host, "unsubmitted-" + System.nanoTime(), host.video.getPath(), "160x120", null);

			host.awaitEnded(unsubmitted);

			VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
			assertEquals(host.log(FFmpegServer.class), "COMPLETED", videos.getTranscodeJob(unsubmitted, DeployedServer.session()).getStatus());
		}
	}

	@Test
	public void stopReleasesTheDatabasePool() throws Exception
	{
		try (TranscoderHost host = new TranscoderHost())
		{
			Process server = host.run(FFmpegServer.class, "start");
			host.awaitEnded(send(host, "pool-" + System.nanoTime(), host.video.getPath(), "160x120"));

			assertEquals(0, host.run(FFmpegServer.class, "stop").waitFor());
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
			assertTrue(host.log(FFmpegServer.class), host.log(FFmpegServer.class).contains("Closing the connection pool"));
		}
	}

	private static String send(TranscoderHost host, String assetId, String source, String size) throws Exception
	{
		return send(host, assetId, source, size, new Date());
	}

	/** Sends a job as the server's transcode service does; answers the job id that the transcoder gave it. */
	private static String send(TranscoderHost host, String assetId, String source, String size, Date submitTime) throws Exception
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(Arrays.asList(source));
		request.setTargetPath(new File(host.home, "out").getPath());
		request.setOutputFileName("out");
		request.setRequestParameters("-y -v error -i OTMM__INPUT__FILE -s " + size + " OTMM__OUTPUT__FILE.mp4");
		request.setNotifyServer(host.notifyServer);
		VideoTranscodeJob job = new VideoTranscodeJob();
		job.setAssetId(new AssetIdentifier(assetId));
		job.setJobType("IMPORT");
		job.setStatus("QUEUED");
		job.setSubmitTime(submitTime);
		job.setJobRequest(request);
		// until the server has opened its port, a connection is refused: sent again (an answer is awaited 30 seconds)
		for (int attempt = 0; attempt < 60; attempt++)
		{
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), host.port);
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
			{
				socket.setSoTimeout(30_000);
				out.println(FFMpegTranscodeHelper.marshall(job, VideoTranscodeJob.class));
				out.println("EOF");
				StringBuilder answer = new StringBuilder();
				for (String line = in.readLine(); line != null && !"EOF".equals(line); line = in.readLine())
				{
					answer.append(line);
				}
				if (answer.length() > 0)
				{
					return ((VideoTranscodeJob) FFMpegTranscodeHelper.unmarshall(answer.toString(), VideoTranscodeJob.class)).getJobId();
				}
			}
			catch (IOException e)
			{
				// not listening yet, or no answer
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("the transcode server did not answer");
	}

	/** width,height of a video (ffprobe) */
	public static String size(File video) throws Exception
	{
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0",
				video.getPath()).redirectErrorStream(true).start();
		String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		probe.waitFor();
		return out;
	}
}
