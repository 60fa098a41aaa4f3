package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.export.services.TelestreamStitchingTranscodeStatusTimerServices;
import com.eldanex.test.DeployedServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;

import org.junit.Test;

/**
 * TeleStreamStitchingTranscodeStatusTimerBean, started as StitchTranscodeTransformer starts it (the facade, with the
 * internal session's user). The TeleStream host lies outside this program: the test plays it on the server's own
 * host and answers the timer's getMessageStatus polls. Asset A's two messages complete (one on the second poll), asset
 * B's one message completes and one fails; the JOB events reach the client event topic (as the messaging user of
 * scripts/start.sh): job started, B failed, A and B finished, the job failed with its one error; then polling stops.
 */
public class TeleStreamStitchingTranscodeStatusTimerBeanRemoteTest
{
	@Test
	public void twoAssetsFinishAndAFailedMessageFailsTheJob() throws Exception
	{
		String run = "ts-" + System.nanoTime();
		Map<String, Integer> polls = new ConcurrentHashMap<String, Integer>();
		String serverHost = URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost();
		HttpServer telestream = HttpServer.create(new InetSocketAddress(serverHost, 0), 0);
		telestream.createContext("/Procedure", exchange -> {
			String uuid = exchange.getRequestURI().getQuery().replaceFirst(".*uuid=", "");
			int poll = polls.merge(uuid, 1, Integer::sum);
			String status = uuid.endsWith("failed") ? "<action type=\"translate\"/><failure detail=\"bad source\"/>"
				: "<action type=\"" + (uuid.endsWith("slow") && poll == 1 ? "translate" : "complete") + "\"/>";
			byte[] body = ("<status>" + status + "</status>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		telestream.start();
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (Connection connection = factory.createConnection("bpmevents", "bpmevents"))
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer topic = session.createConsumer(session.createTopic("eldanex.events-client"));
			connection.start();
			Hashtable<String, ArrayList<String>> uuidsByAssetId = new Hashtable<String, ArrayList<String>>();
			uuidsByAssetId.put(run + "-A", new ArrayList<String>(Arrays.asList(run + "-a1", run + "-a2-slow")));
			uuidsByAssetId.put(run + "-B", new ArrayList<String>(Arrays.asList(run + "-b1", run + "-b2-failed")));
			TelestreamStitchingTranscodeStatusTimerServices.getInstance().monitorTelestreamStitchingTranscodeContent(500, uuidsByAssetId,
				run, DeployedServer.session().getUserId().asString(), serverHost, telestream.getAddress().getPort());

			// 3000703 job started, 3000701 asset finished, 3000702 asset failed, 3000705 job failed
			List<String> events = new ArrayList<String>();
			String summary = null;
			for (MapMessage message; events.size() < 5 && (message = (MapMessage) topic.receive(20000)) != null;)
			{
				Event event = EventUtils.buildEvent(message);
				if (event.getObjectId() != null && event.getObjectId().startsWith(run))
				{
					events.add(event.getEventId().asString() + " " + event.getObjectId().substring(run.length()));
					summary = event.getEventId().asString().equals("3000705") ? event.getMessage() : summary;
				}
			}
			Collections.sort(events);
			assertEquals(Arrays.asList("3000701 -A", "3000701 -B", "3000702 -B", "3000703 ", "3000705 "), events);
			assertTrue(summary, summary.contains("Total Errors:1"));
			Thread.sleep(1500);
			assertEquals(Integer.valueOf(2), polls.get(run + "-a2-slow"));
			assertEquals(5, polls.values().stream().mapToInt(Integer::intValue).sum());
		}
		finally
		{
			telestream.stop(0);
		}
	}
}
