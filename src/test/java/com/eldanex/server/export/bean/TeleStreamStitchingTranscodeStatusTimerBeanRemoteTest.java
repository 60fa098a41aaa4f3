package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.export.services.TelestreamStitchingTranscodeStatusTimerServices;
import com.eldanex.server.video.transformer.MessageHelper;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;

import net.telestream.mdml.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TeleStreamStitchingTranscodeStatusTimerBean, started as StitchTranscodeTransformer starts it (the facade, with the
 * internal session's user), polls the TeleStream Flip Factory host's stand-in that scripts/start.sh starts (port 8105
 * of the server's host, factory mpeg). The test sends the messages as the transformer does (built by MessageHelper,
 * local folders): asset A's video is transcoded and asset B's stitched from two shots; the JOB events reach the client
 * event topic (as the messaging user of scripts/start.sh): job started, A and B finished, job finished. A source that
 * is not there fails its message: the asset fails with the host's detail and the job fails with its one error.
 */
public class TeleStreamStitchingTranscodeStatusTimerBeanRemoteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTranscodedAndAStitchedAssetFinishTheJob() throws Exception
	{
		String video = video("a.mpg");
		Map<String, String> events = monitor(
			submit(video, "A/a.mpg", null),
			submit(video, "B/a.mpg", new String[][] { { "1", "00:00:00:00", "00:00:00:10" }, { "2", "00:00:01:00", "00:00:01:10" } }));
		assertEquals(Arrays.asList("3000701 -A", "3000701 -B", "3000703 ", "3000704 "), new ArrayList<String>(events.keySet()));
	}

	@Test
	public void aFinishedJobCountsItsAssetOnce() throws Exception
	{
		Map<String, String> events = monitor(submit(video("a.mpg"), "A/a.mpg", null));
		assertTrue(events.get("3000704 "), events.get("3000704 ").contains("Total Assets Processed:1\n"));
	}

	@Test
	public void aMissingSourceFailsItsAssetAndTheJob() throws Exception
	{
		String missing = new File(tmp.getRoot(), "missing.mpg").getPath();
		Map<String, String> events = monitor(submit(missing, "A/missing.mpg", null));
		assertEquals(Arrays.asList("3000702 -A", "3000703 ", "3000705 "), new ArrayList<String>(events.keySet()));
		assertEquals("Source not found: " + missing, events.get("3000702 -A"));
		assertTrue(events.get("3000705 "), events.get("3000705 ").contains("Total Errors:1"));
	}

	/** A video of 2 s made by FFmpeg. */
	private String video(String name) throws Exception
	{
		String path = new File(tmp.getRoot(), name).getPath();
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25", path)
			.inheritIO().start().waitFor());
		return path;
	}

	/** The server's host, where the stand-in runs. */
	private static String host() throws Exception
	{
		return URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost();
	}

	/** Sends the host a transcode message (no shots) or a stitch message, as StitchTranscodeTransformer does; gives its uuid. */
	private String submit(String source, String destination, String[][] shots) throws Exception
	{
		HashMap<String, String> local = new HashMap<String, String>();
		local.put("type", "Local Folder");
		MessageHelper helper = new MessageHelper("demo", "mpeg", host(), "8105", source, local, new File(tmp.getRoot(), destination).getPath(),
			local, shots != null);
		Message message = shots == null ? helper.buildTranscodeMessage() : helper.buildCompositeMessage("00:00:00:20", "120", "90", "25.0", "2", "44100", shots);
		HttpURLConnection connection = (HttpURLConnection) new URL("http", host(), 8105, "/Procedure?method=submitMessage").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(message.serialize().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		return message.getUuid();
	}

	/**
	 * Starts the timer on the messages (asset A, B ...) and gives the JOB events of this run, "event id -asset" (the
	 * job's without asset) in order, with their messages.
	 */
	private Map<String, String> monitor(String... uuids) throws Exception
	{
		String run = "ts-" + System.nanoTime();
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (Connection connection = factory.createConnection("bpmevents", "bpmevents"))
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer topic = session.createConsumer(session.createTopic("eldanex.events-client"));
			connection.start();
			Hashtable<String, ArrayList<String>> uuidsByAssetId = new Hashtable<String, ArrayList<String>>();
			for (int i = 0; i < uuids.length; i++)
			{
				uuidsByAssetId.put(run + "-" + (char) ('A' + i), new ArrayList<String>(Collections.singletonList(uuids[i])));
			}
			TelestreamStitchingTranscodeStatusTimerServices.getInstance().monitorTelestreamStitchingTranscodeContent(500, uuidsByAssetId,
				run, DeployedServer.session().getUserId().asString(), host(), 8105);

			// 3000703 job started, 3000701 asset finished, 3000702 asset failed, 3000704 job finished, 3000705 job failed
			Map<String, String> events = new TreeMap<String, String>();
			for (MapMessage message; !events.containsKey("3000704 ") && !events.containsKey("3000705 ")
				&& (message = (MapMessage) topic.receive(30000)) != null;)
			{
				Event event = EventUtils.buildEvent(message);
				if (event.getObjectId() != null && event.getObjectId().startsWith(run))
				{
					events.put(event.getEventId().asString() + " " + event.getObjectId().substring(run.length()), event.getMessage());
				}
			}
			return events;
		}
	}
}
