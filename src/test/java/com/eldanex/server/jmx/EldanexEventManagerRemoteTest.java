package com.eldanex.server.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.Management;
import com.eldanex.test.ServerLog;

import javax.jms.ConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;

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
				Management.invoke("jboss.as:subsystem=messaging-activemq,server=default", "closeConsumerConnectionsForAddress", "jms.queue.DLQ");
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
