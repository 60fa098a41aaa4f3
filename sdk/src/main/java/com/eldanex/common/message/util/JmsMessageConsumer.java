package com.eldanex.common.message.util;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * Feeds the messages of a JMS destination to a listener, outside message-driven beans (e.g. a
 * management bean reading a dead-letter queue), until it is closed.
 */
public class JmsMessageConsumer
{
	private static final Log log = LogFactory.getLog(JmsMessageConsumer.class);

	private final MessageListener listener;
	private final String destinationName;
	private final int acknowledgeMode;

	private Connection connection;

	/**
	 * @param acknowledgeMode a {@link Session} acknowledge mode, e.g. Session.CLIENT_ACKNOWLEDGE
	 */
	public JmsMessageConsumer(MessageListener listener, String destinationName, int acknowledgeMode)
	{
		this.listener = listener;
		this.destinationName = destinationName;
		this.acknowledgeMode = acknowledgeMode;
	}

	/**
	 * Connects to the destination and starts handing its messages to the listener.
	 */
	public synchronized void startConsuming() throws BaseTeamsException
	{
		if (connection != null)
		{
			return;
		}
		try
		{
			InitialContext ctx = EjbJndiUtil.getInitialContext();
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(JmsUtil.CONNECTION_FACTORY_JNDI_NAME);
			Destination destination = (Destination) ctx.lookup(JmsUtil.toJndiName(destinationName));
			connection = factory.createConnection();
			Session session = connection.createSession(false, acknowledgeMode);
			MessageConsumer consumer = session.createConsumer(destination);
			consumer.setMessageListener(listener);
			connection.start();
			log.debug("Consuming messages of " + destinationName);
		}
		catch (NamingException | JMSException e)
		{
			close();
			throw new BaseTeamsException("message.error.common.jms", "Unable to consume messages of " + destinationName + ": " + e, e);
		}
	}

	/**
	 * Stops consuming and closes the connection.
	 */
	public synchronized void close()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (JMSException e)
			{
				log.warn("Unable to close the JMS connection of " + destinationName + ": " + e);
			}
			connection = null;
		}
	}
}
