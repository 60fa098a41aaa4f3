/*
 * Checks how SyncContentStep re-executes a Hightail content sync when the import child job left no
 * assets in the context. The outcome depends on the mode. In import mode the step fails and
 * records PARTIAL_COMPLETED with a detail message. In check-in mode it fails and records FAILED.
 */
package com.weldero.server.job.step.reviewjob;

import static org.junit.Assert.assertEquals;

import com.eldanex.reviewjob.AssetsSyncStatus;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.StepStatus;

import org.junit.Test;

/**
 * The re-execution of the Hightail content sync step when the import child job left no assets.
 */
public class SyncContentStepTest
{
	/**
	 * The one-element array lets the helper hand back both the context and the step status.
	 * syncInitiated true makes this a re-execution, and no imported assets are put in.
	 */
	private static JobContext rerunWithoutImportedAssets(String mode, StepStatus[] status) throws Exception
	{
		JobContext context = new JobContext();
		context.getData().put("syncInitiated", Boolean.TRUE);
		SyncContentStep step = new SyncContentStep();
		step.setMode(mode);
		// The step runs with no step execution and no third argument.
		status[0] = step.executeStep(null, context, null);
		return context;
	}

	@Test
	public void failedImportOfNewFilesLeavesTheSyncPartlyDone() throws Exception
	{
		StepStatus[] status = new StepStatus[1];
		JobContext context = rerunWithoutImportedAssets("IMPORT", status);
		assertEquals(StepStatus.FAILED, status[0]);
		// SYNC_STATUS holds the enum's name as a string, not the enum value.
		assertEquals(AssetsSyncStatus.PARTIAL_COMPLETED.name(), context.getData().get("SYNC_STATUS"));
		assertEquals("Adding new files failed", context.getData().get("statusDetails"));
	}

	@Test
	public void failedCheckInOfNewVersionsFailsTheSync() throws Exception
	{
		StepStatus[] status = new StepStatus[1];
		// The mode is given in lower case, so the test expects the step to match modes ignoring
		// case.
		JobContext context = rerunWithoutImportedAssets("check_in", status);
		assertEquals(StepStatus.FAILED, status[0]);
		assertEquals(AssetsSyncStatus.FAILED.name(), context.getData().get("SYNC_STATUS"));
	}
}
