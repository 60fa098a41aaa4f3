/*
 * Receives map messages from a broadcast queue, copies their entries into a HashMap, and passes it
 * to the handler chosen by MessageBroadcastManager. The transaction is marked rollback-only in two
 * cases: the handler returns false, or any Throwable is raised while reading the message or
 * sending it. Trace log lines bracket each call.
 */
package com.weldero.server.broadcast.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.weldero.broadcast.MessageBroadcastHandler;
import com.weldero.server.broadcast.manager.MessageBroadcastManager;

import java.util.Enumeration;
import java.util.HashMap;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message broadcast handler.
 */
@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", 
				propertyValue = "java:global/jms/opentext/message-broadcast"),
		@ActivationConfigProperty(propertyName = "destinationType", 
				propertyValue = "javax.jms.Queue") })
@Resources({
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, 
				lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, 
				lookup = "java:jboss/jms/JmsXA") })
public class MessageBroadcastMDBean implements MessageListener
{

	private static final Log log = LogFactory.getLog(MessageBroadcastMDBean.class);
	// Container-injected context, used only to request rollback.
	private @Resource
	MessageDrivenContext context;

	protected MessageDrivenContext getMessageDrivenContext()
	{
		return context;
	}

	public void onMessage(final Message message)
	{
		log.trace(">>onMessage()");
		MapMessage messageMap = (MapMessage) message;

		// Starts as true, so a failure before sendMessage returns is handled only by the catch
		// block, not by the status check.
		boolean status = true;
		try
		{
			Enumeration<String> propertyNames = messageMap.getMapNames();
			HashMap<String, Object> data = new HashMap<String, Object>();
			while (propertyNames.hasMoreElements())
			{
				String propertyName = propertyNames.nextElement();
				data.put(propertyName, messageMap.getObject(propertyName));
			}
			MessageBroadcastHandler messageBroadcastHandler = 
					MessageBroadcastManager.getMessageBroadCastHandler();
			// The handler decides how the data leaves the server; a false result is treated as a
			// failure, just like an exception.
			status = messageBroadcastHandler.sendMessage(data);
			if (!status)
			{
				context.setRollbackOnly();
			}
		}
		catch (Throwable t)
		{
			// BaseTeamsException instances are logged through LogUtils, and anything else is
			// logged through this class's log; both paths then roll back.
			if (t instanceof BaseTeamsException)
			{
				LogUtils.logException((BaseTeamsException) t);
			}
			else
			{
				log.error(t);
			}
			context.setRollbackOnly();
		}
		log.trace("<<onMessage()");
	}
}
