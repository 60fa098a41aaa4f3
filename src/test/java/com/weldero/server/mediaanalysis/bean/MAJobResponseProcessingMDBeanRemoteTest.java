package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertNotNull;

import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;

import org.json.simple.JSONObject;
import org.junit.Test;
import java.util.Map;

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
		DeployedServer.send("analysis.media-response-queue", false, Map.of("LoginName", "tsuper", "JobID", jobId, "ContentType", "BITMAP",
			"MetadataModelId", "ELDANEX.MODEL.DEFAULT", "JobType", "IMAGE_ANALYSIS",
			"RMAResponseObj", ObjectSerializationUtils.serializeObject(response)));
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
