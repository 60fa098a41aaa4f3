package com.eldanex.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;

/**
 * Publishes TEAMS events on the event topic, where the server's event message bean logs them
 * and hands them to the event listeners. Events without a user are sent for the session's user.
 */
public class EventPublisher
{
	/** JMS type of event messages. */
	public static final String EVENT_MESSAGE_TYPE = "Teams Event";

	private EventPublisher()
	{
	}

	/**
	 * Sends one event.
	 * @param transacted whether the send takes part in the caller's transaction (through the XA factory);
	 *        false: it is sent at once, independently of any transaction, and survives its rollback
	 */
	public static void sendTeamsEvent(Event event, boolean transacted, SecuritySession session) throws BaseTeamsException
	{
		sendTeamsEvents(Arrays.asList(event), transacted, session);
	}

	public static void sendTeamsEvents(Event[] events, boolean transacted, SecuritySession session) throws BaseTeamsException
	{
		sendTeamsEvents(events == null ? null : Arrays.asList(events), transacted, session);
	}

	public static void sendTeamsEvents(List<Event> events, boolean transacted, SecuritySession session) throws BaseTeamsException
	{
		if (events == null || events.isEmpty())
		{
			return;
		}
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>(events.size());
		for (Event event : events)
		{
			if (event == null)
			{
				continue;
			}
			if (event.getUserId() == null && session != null)
			{
				event.setUserId(session.getUserId());
			}
			messages.add(EventUtils.createEventMap(event, null));
		}
		JmsUtil.sendMessages(transacted ? JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME : JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
			EventConstants.TEAMS_EVENT_TOPIC, EVENT_MESSAGE_TYPE, messages, transacted, true);
	}
}
