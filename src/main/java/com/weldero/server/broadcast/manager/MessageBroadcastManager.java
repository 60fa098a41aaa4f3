package com.weldero.server.broadcast.manager;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.broadcast.MessageBroadcastHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Manages the message broadcast handler instance.
 *
 */
public class MessageBroadcastManager
{
	private static final Log log = LogFactory.getLog(MessageBroadcastManager.class);

	/**
	 * Loads the broadcast handler implementation instance from cache or from the class name saved in the system setting.
	 * @return the broadcast handler
	 * @throws BaseTeamsException if the handler cannot be instantiated
	 */
	public static MessageBroadcastHandler getMessageBroadCastHandler() throws BaseTeamsException
	{
		log.trace(">>getMessageBroadCastHandler()");
		MessageBroadcastHandler messageBroadCastHandler = 
				(MessageBroadcastHandler) CacheManager.getInstance()
				.getCachedObject("GENERAL_INFO", "MESSAGE_BROADCAST_HANDLER");
		if (messageBroadCastHandler == null)
		{
			// DefaultBroadcastHandler is used when the MESSAGE_BROADCAST_HANDLER_IMPL setting is
			// absent.
			String classString = SystemSettingTaskHelper.getStringSystemSetting(
					"MESSAGE", "CONFIG", "MESSAGE_BROADCAST_HANDLER_IMPL", 
					"com.weldero.server.broadcast.impl.DefaultBroadcastHandler");
			log.debug("Message Broadcast Handler implementation class. Name - " + classString);
			try
			{
				// A class that is not a MessageBroadcastHandler throws ClassCastException, which
				// this catch does not wrap.
				messageBroadCastHandler = (MessageBroadcastHandler) Class.forName(classString).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
			{
				throw new BaseTeamsException("message.error.broadcast.failed",
						"Unable to create a broadcast handler instance.", e);
			}
			CacheManager.getInstance().setCachedObject("GENERAL_INFO",
					"MESSAGE_BROADCAST_HANDLER", messageBroadCastHandler);
		}
		log.trace("<<getMessageBroadCastHandler()");
		return messageBroadCastHandler;
	}
}
