/*
 * Drives TranscodeStatusDecider on one reused context that holds a TranscodeStatus. The decider is
 * expected to count polls of a pending transcode in an iterations entry of the context. After the
 * set number of retries it answers FAILED and resets the count, and a completed status gives
 * COMPLETED. A context with no transcode status fails on the first call.
 */
package com.weldero.server.job.step.transcode;

import static org.junit.Assert.assertEquals;

import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.weldero.job.JobContext;

import org.junit.Test;

/**
 * The transcode job's polling loop: how long a pending transcode is waited for, and what ends it.
 */
public class TranscodeStatusDeciderTest {

	/**
	 * Passes no step execution; only the context matters.
	 */
	private static String decide(TranscodeStatusDecider decider, JobContext context) throws Exception {
		return decider.executeDecider(null, context).getStatus();
	}

	@Test
	public void pendingTranscodeIsPolledRetriesTimesThenFailsAndTheCountStartsAgain() throws Exception {
		TranscodeStatusDecider decider = new TranscodeStatusDecider();
		// With 2 retries, polls one and two give INPROGRESS and the third gives FAILED.
		decider.setRetries(2);
		TranscodeStatus status = new TranscodeStatus();
		status.setStatus("INPROGRESS");
		JobContext context = new JobContext();
		context.getData().put("transcodeStatus", status);

		assertEquals("INPROGRESS", decide(decider, context));
		assertEquals("INPROGRESS", decide(decider, context));
		assertEquals("FAILED", decide(decider, context));
		// The counter lives in the shared context under iterations, so the reset is what lets the
		// next transcode be polled from zero.
		assertEquals("a final answer resets the count for the next transcode", 0, context.getData().get("iterations"));
		status.setStatus("completed");
		// Lower-case completed still maps to COMPLETED.
		assertEquals("COMPLETED", decide(decider, context));
	}

	@Test
	public void missingTranscodeStatusFailsAtOnce() throws Exception {
		// Fails at once whatever the retry setting, because no transcodeStatus key is present.
		assertEquals("FAILED", decide(new TranscodeStatusDecider(), new JobContext()));
	}
}
