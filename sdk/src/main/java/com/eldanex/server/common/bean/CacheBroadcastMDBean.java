/*
 * Message-driven bean on the server cache topic. It turns each broadcast map message into a plain
 * map and hands it to CacheManagerBroadcastHelper.applyMessage, which applies the removal to this
 * node's cache. Messages of any other JMS type are logged and dropped.
 */
package com.eldanex.server.common.bean;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;

/**
 * Applies the cache removals that a server node broadcasts on the server cache topic
 * ({@link CacheConstants#CACHE_TOPIC_SERVER}) to this node's cache.
 */
@MessageDriven(messageListenerInterface = MessageListener.class,
		activationConfig = {
	@ActivationConfigProperty(propertyName = "destinationLookup", propertyValue = CacheConstants.CACHE_TOPIC_SERVER),
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")})
public class CacheBroadcastMDBean implements MessageListener
{
	private static final Log log = LogFactory.getLog(CacheBroadcastMDBean.class);

	/**
	 * Removes from this node's cache what the message names; other messages are ignored.
	 */
	public void onMessage(Message message)
	{
		if (!(message instanceof MapMessage))
		{
			log.warn("Ignoring cache message that is no map message: " + message);
			return;
		}
		try
		{
			MapMessage mapMessage = (MapMessage) message;
			// Every entry of the JMS map is copied into a HashMap so the helper gets an ordinary
			// Map; entry order is not kept.
			Map<String, Object> map = new HashMap<String, Object>();
			Enumeration<?> names = mapMessage.getMapNames();
			while (names.hasMoreElements())
			{
				// JMS map names are strings, so the cast holds for every name of a map message.
				String name = (String) names.nextElement();
				map.put(name, mapMessage.getObject(name));
			}
			if (log.isDebugEnabled())
			{
				log.debug("Applying cache message " + map);
			}
			CacheManagerBroadcastHelper.applyMessage(map);
		}
		catch (JMSException e)
		{
			// A read failure is logged and not rethrown, so onMessage returns normally and nothing
			// is applied for that message.
			log.error("Unable to read cache message: " + e, e);
		}
	}
}
