/*
 * Forwards the broadcast data as a single JMS map message through the XA connection factory. The
 * DESTINATION_NAME entry of the data picks the destination and MESSAGE_TYPE sets the message type.
 */
package com.weldero.server.broadcast.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.weldero.broadcast.MessageBroadcastHandler;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * JMS based broadcast handler implementation.
 *
 */
public class DefaultBroadcastHandler implements MessageBroadcastHandler
{
	private static final Log log = LogFactory.getLog(DefaultBroadcastHandler.class);
	
	/**
	 * Sends message using JMS message queue.
	 */
	public boolean sendMessage(HashMap<String, Object> data) throws BaseTeamsException
	{
		log.trace(">>sendMessage()");
		String destinationName = (String) data.get("DESTINATION_NAME");
		String messageType = (String) data.get("MESSAGE_TYPE");
		if (messageType == null)
		{
			// A missing type is sent as an empty string.
			messageType = "";
		}
		JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, 
				destinationName, messageType, 
				JmsUtil.buildMessageListForOneMessageMap(data), false, false);
		log.trace("<<sendMessage()");
		// Always true; a failed send shows up only as a thrown BaseTeamsException.
		return true;
	}
}
