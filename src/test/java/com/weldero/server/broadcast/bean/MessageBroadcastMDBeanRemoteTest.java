package com.weldero.server.broadcast.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.Test;

/**
 * MessageBroadcastMDBean passes on what the program queues to message-broadcast to the destination that the message
 * names: assets put in the media analysis queue (MediaAnalysisBean) are announced so on the media-job-processor topic,
 * where the test listens beside MediaAnalysisProcessingMessageBean (as the messaging user of scripts/start.sh).
 */
public class MessageBroadcastMDBeanRemoteTest
{
	@Test
	public void broadcastReachesTheTopicItNames() throws Exception
	{
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (Connection connection = factory.createConnection("bpmevents", "bpmevents"))
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer topic = session.createConsumer(session.createTopic("analysis.media-job-processor"));
			connection.start();
			DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class)
				.addAssetstoQueue(ImportedAssets.importAssets("broadcast", 2), false, DeployedServer.session());
			MapMessage message = (MapMessage) topic.receive(20000);
			assertNotNull("nothing reached the topic", message);
			assertEquals("Start Processing Media Analysis jobs", message.getString("MESSAGE_TYPE"));
			assertEquals("java:global/jms/analysis/media-job-processor", message.getString("DESTINATION_NAME"));
		}
	}
}
