package com.weldero.broadcast;

import com.eldanex.common.exception.BaseTeamsException;

import java.util.HashMap;

/**
 * Sends a broadcast message (the entries of a JMS map message) to an outside message system; the system setting
 * names the implementing class.
 */
public interface MessageBroadcastHandler {

	/**
	 * Sends the message.
	 * @return true when it was sent; false makes the caller roll back the delivery
	 */
	boolean sendMessage(HashMap<String, Object> data) throws BaseTeamsException;
}
