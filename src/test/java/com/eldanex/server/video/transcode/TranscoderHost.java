package com.eldanex.server.video.transcode;

import static org.junit.Assert.assertEquals;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.interfaces.VideoService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * What the transcode programs' tests set up around them: FFMPEG_HOME with conf/transcoder.properties
 * (the database of $TEAMS_HOME, a free port) and the encrypted database login, a short source video
 * made by ffmpeg, the web client's VideoNotify.do that the transcoder notifies (an HTTP server that
 * records each job's notification), and the program run in its own JVM without TEAMS_HOME.
 */
final class TranscoderHost implements AutoCloseable
{
	final File home;
	final File video;
	final int port;
	final String notifyServer;
	/** job id to its notification's query ("errored=true" in it for a failed job) */
	final Map<String, String> notifications = new ConcurrentHashMap<String, String>();
	private final HttpServer webClient;
	private Process program;

	TranscoderHost() throws Exception
	{
		home = Files.createTempDirectory("ffmpeg-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Files.write(new File(conf, "transcoder.properties").toPath(), ("JDBC_URL=" + Preferences.getPreference("COMMON", "SERVER", "DB_URL")
				+ "\nDB_TYPE=postgresql\nTRANSCODE_PORT=" + port + "\nMAX_ACTIVE_JOBS=2\n").getBytes(StandardCharsets.UTF_8));
		Files.copy(new File(System.getenv("TEAMS_HOME"), "servers/TEAMS_SEC_Srv.cfg").toPath(), new File(conf, "FFmpeg_SEC_Srv.cfg").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		video = new File(home, "clip.mp4");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10", video.getPath())
				.redirectErrorStream(true).start();
		assertEquals(new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, ffmpeg.waitFor());

		webClient = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		webClient.createContext("/teams/VideoNotify.do", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query.split("&"))
			{
				if (pair.startsWith("jobguid="))
				{
					notifications.put(pair.substring("jobguid=".length()), query);
				}
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		webClient.start();
		notifyServer = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + webClient.getAddress().getPort();
	}

	/** Starts the program's main in its own JVM (FFMPEG_HOME set, TEAMS_HOME unset: a transcoder on its own machine). */
	Process run(Class<?> mainClass, String... args) throws IOException
	{
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = mainClass.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, mainClass.getSimpleName() + ".log"));
		builder.environment().remove("TEAMS_HOME");
		builder.environment().put("FFMPEG_HOME", home.getPath());
		Process process = builder.start();
		if (program == null)
		{
			program = process;
		}
		return process;
	}

	/**
	 * Waits until every job named has ended in the database (or five minutes, a loaded machine): the
	 * server's own transcoder, still polling after a test that started it, may take some of them.
	 */
	void awaitEnded(String... jobIds) throws Exception
	{
		VideoService videos = DeployedServer.bean("VideoBean", VideoService.class);
		long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
		for (String jobId : jobIds)
		{
			while (Arrays.asList("QUEUED", "STARTED").contains(videos.getTranscodeJob(jobId, DeployedServer.session()).getStatus())
					&& System.currentTimeMillis() < end)
			{
				Thread.sleep(500);
			}
		}
	}

	/** Those of the jobs named that the program ran (its log names each one it notifies), each with the notification the web client got. */
	Map<String, String> notified(Class<?> mainClass, String... jobIds) throws Exception
	{
		Map<String, String> notified = new HashMap<String, String>();
		String log = log(mainClass);
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
		for (String jobId : jobIds)
		{
			while (log.contains("notification for the job:" + jobId) && !notifications.containsKey(jobId) && System.currentTimeMillis() < end)
			{
				Thread.sleep(200);
			}
			if (log.contains("notification for the job:" + jobId))
			{
				notified.put(jobId, String.valueOf(notifications.get(jobId)));
			}
		}
		return notified;
	}

	String log(Class<?> mainClass) throws IOException
	{
		return new String(Files.readAllBytes(new File(home, mainClass.getSimpleName() + ".log").toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws Exception
	{
		if (program != null && program.isAlive())
		{
			program.destroy();
			program.waitFor(30, TimeUnit.SECONDS);
		}
		webClient.stop(0);
	}
}
