package com.eldanex.common.message.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * Sends JMS map messages from the server: each message is a map of names to values (strings,
 * numbers, booleans, byte arrays). Destinations are JNDI names; a name without a "java:" prefix
 * (e.g. "TEAMS/security") is taken as java:global/jms/&lt;name&gt;.
 */
public class JmsUtil
{
	private static final Log log = LogFactory.getLog(JmsUtil.class);

	/** WildFly's pooled (XA) connection factory: sends take part in the caller's transaction. */
	public static final String XA_CONNECTION_FACTORY_JNDI_NAME = "java:jboss/jms/JmsXA";

	/** WildFly's plain in-VM connection factory: sends are independent of any transaction. */
	public static final String CONNECTION_FACTORY_JNDI_NAME = "java:/ConnectionFactory";

	/** Prefix given to destination names that are not full JNDI names. */
	public static final String DESTINATION_PREFIX = "java:global/jms/";

	/** Message keys of the sender's session, as EldanexMessageBean reads them to log the receiver in. */
	public static final String LOGIN_NAME_KEY = "SECURITY_PARAMETER__LOGIN_NAME";
	public static final String MESSAGE_DIGEST_KEY = "SECURITY_PARAMETER__MESSAGE_DIGEST";

	/** JMS property that groups messages (ActiveMQ Artemis delivers a group in order to one consumer). */
	public static final String GROUP_ID_PROPERTY = "JMSXGroupID";

	private JmsUtil()
	{
	}

	/**
	 * @return a list holding the one message map
	 */
	public static List<Map<String, Object>> buildMessageListForOneMessageMap(Map messageMap)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
		list.add(messageMap);
		return list;
	}

	/**
	 * Puts the login name and message digest of the session in the message map, so that the receiver
	 * can act for the same user.
	 */
	public static void addSecuritySessionInfoToMessageMap(Map messageMap, SecuritySession session)
	{
		if (session != null)
		{
			messageMap.put(LOGIN_NAME_KEY, session.getLoginName());
			messageMap.put(MESSAGE_DIGEST_KEY, session.getMessageDigest());
		}
	}

	/**
	 * Sends persistent map messages.
	 * @param transacted whether the JMS session is transacted (committed after the sends)
	 */
	public static void sendMessages(String connectionFactoryName, String destinationName, String messageType,
		List<? extends Map> messageMaps, boolean transacted) throws BaseTeamsException
	{
		sendMessages(connectionFactoryName, destinationName, messageType, messageMaps, transacted, true);
	}

	/**
	 * Sends map messages.
	 * @param transacted whether the JMS session is transacted (committed after the sends)
	 * @param persistent whether the messages survive a server restart
	 */
	public static List<MapMessage> sendMessages(String connectionFactoryName, String destinationName, String messageType,
		List<? extends Map> messageMaps, boolean transacted, boolean persistent) throws BaseTeamsException
	{
		return sendMessagesToGroup(connectionFactoryName, destinationName, messageType, messageMaps, transacted, persistent, null);
	}

	/**
	 * Sends map messages that all carry the given message group id (null: no group); returns the messages sent.
	 */
	public static List<MapMessage> sendMessagesToGroup(String connectionFactoryName, String destinationName, String messageType,
		List<? extends Map> messageMaps, boolean transacted, boolean persistent, String groupId) throws BaseTeamsException
	{
		Connection connection = null;
		List<MapMessage> sent = new ArrayList<MapMessage>();
		try
		{
			InitialContext ctx = EjbJndiUtil.getInitialContext();
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(connectionFactoryName);
			Destination destination = (Destination) ctx.lookup(toJndiName(destinationName));
			connection = factory.createConnection();
			Session session = connection.createSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			producer.setDeliveryMode(persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
			if (messageMaps != null)
			{
				for (Map<?, ?> map : messageMaps)
				{
					MapMessage message = session.createMapMessage();
					if (messageType != null)
					{
						message.setJMSType(messageType);
					}
					if (groupId != null)
					{
						message.setStringProperty(GROUP_ID_PROPERTY, groupId);
					}
					for (Map.Entry<?, ?> e : map.entrySet())
					{
						if (e.getValue() != null)
						{
							message.setObject(String.valueOf(e.getKey()), toMessageValue(e.getValue()));
						}
					}
					producer.send(message);
					sent.add(message);
				}
			}
			if (transacted)
			{
				commit(session);
			}
			if (log.isDebugEnabled())
			{
				log.debug("Sent " + (messageMaps == null ? 0 : messageMaps.size()) + " message(s) to " + destinationName);
			}
			return sent;
		}
		catch (NamingException e)
		{
			throw new BaseTeamsException("message.error.message.unable-to-send", "Unable to look up JMS objects for "
				+ destinationName + ": " + e.getMessage(), e);
		}
		catch (JMSException e)
		{
			throw new BaseTeamsException("message.error.message.unable-to-send", "Unable to send message to "
				+ destinationName + ": " + e.getMessage(), e);
		}
		finally
		{
			close(connection);
		}
	}

	/**
	 * Sends an existing message (e.g. one taken off a dead letter queue) to another destination.
	 */
	public static void sendMessage(String connectionFactoryName, String destinationName, Message message,
		boolean transacted, boolean persistent) throws BaseTeamsException
	{
		Connection connection = null;
		try
		{
			InitialContext ctx = EjbJndiUtil.getInitialContext();
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(connectionFactoryName);
			Destination destination = (Destination) ctx.lookup(toJndiName(destinationName));
			connection = factory.createConnection();
			Session session = connection.createSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			producer.setDeliveryMode(persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
			producer.send(message);
			if (transacted)
			{
				commit(session);
			}
		}
		catch (NamingException e)
		{
			throw new BaseTeamsException("message.error.message.unable-to-send", "Unable to look up JMS objects for "
				+ destinationName + ": " + e.getMessage(), e);
		}
		catch (JMSException e)
		{
			throw new BaseTeamsException("message.error.message.unable-to-send", "Unable to send message to "
				+ destinationName + ": " + e.getMessage(), e);
		}
		finally
		{
			close(connection);
		}
	}

	/**
	 * Commits a transacted session. Inside a container (JTA) transaction the session of JmsXA is part of
	 * that transaction and refuses its own commit: the sends then commit with the transaction.
	 */
	private static void commit(Session session) throws JMSException
	{
		try
		{
			session.commit();
		}
		catch (TransactionInProgressException e)
		{
			log.debug("The sends commit with the container transaction");
		}
	}

	/**
	 * @return the JNDI name of a destination: the name itself when it starts with "java:", else
	 *         java:global/jms/ followed by the name (without a leading "jms/" or "/")
	 */
	public static String toJndiName(String destinationName)
	{
		if (destinationName == null || destinationName.startsWith("java:"))
		{
			return destinationName;
		}
		String name = destinationName.startsWith("/") ? destinationName.substring(1) : destinationName;
		if (name.startsWith("jms/"))
		{
			name = name.substring(4);
		}
		return DESTINATION_PREFIX + name;
	}

	/**
	 * Values a map message can carry go as they are; other values go as their string form.
	 */
	private static Object toMessageValue(Object value)
	{
		if (value instanceof String || value instanceof Number || value instanceof Boolean
			|| value instanceof Character || value instanceof byte[])
		{
			return value;
		}
		return String.valueOf(value);
	}

	private static void close(Connection connection)
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (JMSException e)
			{
				log.warn("Unable to close JMS connection: " + e);
			}
		}
	}
}
