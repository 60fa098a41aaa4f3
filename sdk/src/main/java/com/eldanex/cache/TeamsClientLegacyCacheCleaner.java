package com.eldanex.cache;

import java.util.HashMap;
import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;

import evsara.common.common.TeamsException;

/**
 * Asks the clients listening on a cache topic to clear all their legacy (older client) caches.
 */
public class TeamsClientLegacyCacheCleaner
{
	/** JMS type of the legacy cache message. */
	public static final String MESSAGE_TYPE = "Clear legacy caches";

	/** Key of the message: all legacy caches are meant. */
	public static final String CLEAR_ALL_LEGACY_CACHES_KEY = "CLEAR_ALL_LEGACY_CACHES";

	private final String topic;

	public TeamsClientLegacyCacheCleaner(String topic)
	{
		this.topic = topic;
	}

	/**
	 * Sends the clear-all-legacy-caches message on the topic.
	 *
	 * @throws TeamsException if the message cannot be sent
	 */
	public void broadcastClearRemoteLegacyCaches() throws TeamsException
	{
		Map<String, Object> message = new HashMap<String, Object>();
		message.put(CLEAR_ALL_LEGACY_CACHES_KEY, Boolean.TRUE);
		try
		{
			JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, topic, MESSAGE_TYPE, JmsUtil.buildMessageListForOneMessageMap(message), false);
		}
		catch (BaseTeamsException e)
		{
			throw new TeamsException("Unable to broadcast the clearing of legacy caches on " + topic, e);
		}
	}
}
