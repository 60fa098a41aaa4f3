package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertNotNull;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.test.ServerLog;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The media analysis service's answer reaches MAJobResponseProcessingMDBean through the response queue; its sender is
 * the web layer's callback endpoint, outside this program, which the test plays (an outside JMS sender, user
 * bpmevents of scripts/start.sh). The bean opens the analysis requester's session, which the licence check refuses:
 * the answer is rolled back.
 */
public class MAJobResponseProcessingMDBeanRemoteTest
{
	/** Sends an image analysis answer (a tag with its confidence) for the analysis job, as the callback endpoint does. */
	@SuppressWarnings("unchecked")
	static void answer(String jobId) throws Exception
	{
		JSONObject tag = new JSONObject();
		tag.put("name", "dog");
		tag.put("confidence", 0.93);
		JSONObject response = new JSONObject();
		response.put("job_id", jobId);
		response.put("tags", tag);
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (Connection connection = factory.createConnection("bpmevents", "bpmevents"))
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage message = session.createMapMessage();
			message.setString("LoginName", "tsuper");
			message.setString("JobID", jobId);
			message.setString("ContentType", "BITMAP");
			message.setString("MetadataModelId", "ELDANEX.MODEL.DEFAULT");
			message.setString("JobType", "IMAGE_ANALYSIS");
			message.setBytes("RMAResponseObj", ObjectSerializationUtils.serializeObject(response));
			session.createProducer(session.createQueue("analysis.media-response-queue")).send(message);
		}
	}

	@Test
	public void answerStopsAtTheLicenceRefusalOfTheRequestersSession() throws Exception
	{
		long mark = ServerLog.mark();
		answer("ma" + Long.toString(System.nanoTime(), 36));
		assertNotNull(ServerLog.await(mark, 20000,
			"MAJobResponseProcessingMDBean - Failed to populate the metadata required for Media Analysis![^\\n]*\\n[^\\n]*license.not.found"));
	}
}
