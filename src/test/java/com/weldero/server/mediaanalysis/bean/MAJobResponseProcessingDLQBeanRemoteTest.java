package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertNotNull;

import com.eldanex.test.ServerLog;

import org.junit.Test;

/**
 * An answer of the media analysis service that MAJobResponseProcessingMDBean rolls back (the licence check refuses the
 * requester's session) is redelivered until the queue's attempts are spent; the dead letter reaches
 * MAJobResponseProcessingDLQBean, which would mark the analysis job ERROR under that session and meets the same refusal.
 * The sender (the web layer's callback endpoint) lies outside the program: the test plays it.
 */
public class MAJobResponseProcessingDLQBeanRemoteTest
{
	@Test
	public void rolledBackAnswerReachesTheDeadLetterBean() throws Exception
	{
		long mark = ServerLog.mark();
		MAJobResponseProcessingMDBeanRemoteTest.answer("ma" + Long.toString(System.nanoTime(), 36));
		assertNotNull(ServerLog.await(mark, 30000,
			"MAJobResponseProcessingDLQBean - Failed to populate the metadata required for Media Analysis![^\\n]*\\n[^\\n]*license.not.found"));
	}
}
