package com.eldanex.server.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;

import java.net.URI;

import javax.jms.ConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.junit.Test;

/**
 * EldanexEventManager in the deployed server, with the internal session: its recovery resends the events on WildFly's
 * dead letter queue (DLQ) to the client event topic. A message that is no event and an event after it are put on the
 * DLQ (as the messaging user bpmevents of scripts/start.sh); once the event is resent, the recovery's consumer is
 * closed through the management endpoint (its connection: an instance made in the server cannot be reached again to
 * stop it), and the message that was not resent is still on the DLQ.
 */
public class EldanexEventManagerRemoteTest
{
	@Test
	public void aMessageThatIsNotResentStaysOnTheDeadLetterQueue() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String unique = "recovery-" + System.nanoTime();
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (JMSContext jms = factory.createContext("bpmevents", "bpmevents"))
		{
			Queue dlq = jms.createQueue("DLQ");
			jms.createProducer().setProperty("recovery", unique).send(dlq, "not an event");
			MapMessage event = jms.createMapMessage();
			event.setString(EventUtils.OBJECT_ID_KEY, unique);
			jms.createProducer().send(dlq, event);

			long mark = ServerLog.mark();
			InServer.handler(EldanexEventManager.class, "startEventRecovery", session);
			try
			{
				assertNotNull("the event was not resent", ServerLog.await(mark, 20000,
						"Recovering event [^\\n]*" + unique + "[^\\n]*\\n[^\\n]*Message resent"));
			}
			finally
			{
				String host = URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost();
				String port = System.getenv("MGMT_PORT") != null && !System.getenv("MGMT_PORT").isEmpty() ? System.getenv("MGMT_PORT") : "9990";
				try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:remote+http://" + host + ":" + port)))
				{
					connector.getMBeanServerConnection().invoke(new ObjectName("jboss.as:subsystem=messaging-activemq,server=default"),
							"closeConsumerConnectionsForAddress", new Object[] { "jms.queue.DLQ" }, new String[] { String.class.getName() });
				}
			}
			try (JMSConsumer consumer = jms.createConsumer(dlq, "recovery = '" + unique + "'"))
			{
				Message left = consumer.receive(10000);
				assertNotNull("the message that is no event was taken off the DLQ", left);
				assertEquals("not an event", left.getBody(String.class));
			}
		}
	}
}
