/*
 * Hands the broadcast data to a new Producer on every call; no producer is kept between calls.
 */
package com.weldero.server.broadcast.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.broadcast.MessageBroadcastHandler;
import com.weldero.rabbitmq.Producer;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *  RabbitMQ based broadcast handler implementation.
 *
 */
public class RabbitMQBroadcastHandler implements MessageBroadcastHandler
{
	private static final Log log = LogFactory.getLog(RabbitMQBroadcastHandler.class);

	/**
	 * Sends data using RabbitMQ.
	 * @return true on success
	 */
	public boolean sendMessage(HashMap<String, Object> data) throws BaseTeamsException
    {
		log.trace(">>sendMessage()");
		Producer producer = new Producer();
		producer.sendMessage(data);
		log.trace("<<sendMessage()");
		// The result is fixed at true, so callers such as the broadcast bean see failure only as
		// an exception.
		return true;
    }
}
