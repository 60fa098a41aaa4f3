package com.eldanex.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.EventConstants;
import com.eldanex.server.event.listener.LogEventIntoFileListener;

import evsara.common.common.WorkflowEvents;

/**
 * The server's event listeners as the event message bean gets them: the classes the shipped setting
 * SERVER/EVENTS/EVENT_LISTENERS names (sql/postgresql/11-foundation-events.sql), read through the settings
 * cache; an event is handed to each listener that listens to it. A class the setting names that cannot be
 * made fails the load, and nothing is kept, so the corrected setting is read on the next event.
 */
public class ServerEventListenerManagerTest
{
	private static void cacheSetting(String name, String value)
	{
		PrefData data = new PrefData("SERVER", "EVENTS", name);
		data.setValue(value);
		data.setDataType(PrefData.PrefDataType.STRING);
		data.setCacheable(true);
		new TPrefJApi().addToCache(data);
	}

	private static String shippedListeners() throws Exception
	{
		try (InputStream in = ServerEventListenerManagerTest.class.getResourceAsStream("/sql/postgresql/11-foundation-events.sql"))
		{
			Matcher m = Pattern.compile("'EVENT_LISTENERS',\\s*'([^']*)'").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue("the shipped setting names the listeners", m.find());
			return m.group(1);
		}
	}

	@Before
	public void dropCachedListeners()
	{
		CacheManager.getInstance().removeCachedObject("EVENT_INFO", "ServerEventListenerManager.SERVER_EVENT_LISTENERS_KEY");
		// read by AssetSubscriptionEventListener when its class is loaded; no events are skipped
		cacheSetting("SKIP_NOTIFICATION_FOR_EVENTS", null);
	}

	@Test
	public void eventReachesTheListenerOfTheShippedSettingThatListensToIt() throws Exception
	{
		String shipped = shippedListeners();
		cacheSetting("EVENT_LISTENERS", shipped);

		List<EldanexEventListener> listeners = ServerEventListenerManager.getListeners();
		String[] names = shipped.split(",");
		assertEquals(names.length, listeners.size());
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i].trim(), listeners.get(i).getClass().getName());
		}

		// an asset added, configured to be logged to a file: as EventMessageBean does, the event log's
		// listeners (the first two; the others ask the database) are asked and the one listening processes it
		File log = new File(Files.createTempDirectory("events").toFile(), "events.log");
		EventConfiguration config = new EventConfiguration();
		config.setEventId(WorkflowEvents.ADD_ASSET_WF);
		config.setLegacyLoggingDest(1);
		config.setFileDestination(log.getAbsolutePath());
		EventContext context = new EventContext();
		context.setEventConfiguration(config);
		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 0, WorkflowEvents.ADD_ASSET_WF);
		event.setObjectId("a1b2c3");
		event.setObjectName("added asset");
		int handled = 0;
		for (EldanexEventListener listener : listeners.subList(0, 2))
		{
			if (listener.isListeningToEvent(event, context))
			{
				assertTrue(listener.getClass().getName(), listener instanceof LogEventIntoFileListener);
				listener.processEvent(event, context);
				handled++;
			}
		}
		assertEquals(1, handled);
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logged, logged.contains("a1b2c3") && logged.contains("added asset"));
	}

	@Test
	public void classThatCannotBeMadeFailsTheLoadUntilTheSettingIsCorrected() throws Exception
	{
		cacheSetting("EVENT_LISTENERS", "com.eldanex.server.event.listener.LogEventListener, com.eldanex.server.event.listener.NoSuchListener");
		try
		{
			ServerEventListenerManager.getListeners();
			fail("a listener class that is not there must not be left out silently");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getDebugMessage(), e.getDebugMessage().contains("NoSuchListener"));
		}

		cacheSetting("EVENT_LISTENERS", "com.eldanex.server.event.listener.LogEventListener,");
		assertEquals(1, ServerEventListenerManager.getListeners().size());
	}
}
