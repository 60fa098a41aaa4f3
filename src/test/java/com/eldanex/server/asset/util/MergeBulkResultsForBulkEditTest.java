/*
 * Exercises MergeBulkResultsForBulkEdit.mergeBulkProcessingResults, which folds one batch's result
 * of identifiers into a running result whose failed objects are lists of identifiers. The batch
 * helper supplies a result code and failed ids; the previous helper supplies only a code. The
 * tests pin down the codes (0 with 0 gives 0, 2 with 2 gives 2, 2 with 0 gives 1), the wrapping of
 * each failed id in its own list, and what happens when either side is null.
 */
package com.eldanex.server.asset.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Merging of a bulk edit batch result into the results of the batches before it.
 */
public class MergeBulkResultsForBulkEditTest
{
	/**
	 * Builds a batch result with the given code and one TeamsIdentifier per failed id; with no ids
	 * the failed list is empty, not null.
	 */
	private static BulkProcessingResult<TeamsIdentifier> batch(int code, String... failedIds)
	{
		BulkProcessingResult<TeamsIdentifier> r = new BulkProcessingResult<TeamsIdentifier>();
		r.setResultCode(code);
		List<TeamsIdentifier> failed = new ArrayList<TeamsIdentifier>();
		for (String id : failedIds)
		{
			failed.add(new TeamsIdentifier(id));
		}
		r.setFailedObjects(failed);
		return r;
	}

	/**
	 * The previous result gets only a code; its failed objects are never set.
	 */
	private static BulkProcessingResult<List<TeamsIdentifier>> previous(int code)
	{
		BulkProcessingResult<List<TeamsIdentifier>> r = new BulkProcessingResult<List<TeamsIdentifier>>();
		r.setResultCode(code);
		return r;
	}

	@Test
	public void mergesFailedIdsOfABatchAsOneElementLists()
	{
		// Batch code 2 merged with previous code 0 must come out as 1, the code used when the two
		// sides disagree.
		BulkProcessingResult<List<TeamsIdentifier>> merged = MergeBulkResultsForBulkEdit.mergeBulkProcessingResults(batch(2, "A1", "A2"), previous(0));
		assertEquals(1, merged.getResultCode());
		assertEquals(Arrays.asList(Arrays.asList(new TeamsIdentifier("A1")), Arrays.asList(new TeamsIdentifier("A2"))), merged.getFailedObjects());
	}

	@Test
	public void allSucceededStaysSuccessAndAllFailedStaysFailure()
	{
		assertEquals(0, MergeBulkResultsForBulkEdit.mergeBulkProcessingResults(batch(0), previous(0)).getResultCode());
		assertEquals(2, MergeBulkResultsForBulkEdit.mergeBulkProcessingResults(batch(2), previous(2)).getResultCode());
	}

	@Test
	public void aMissingResultGivesTheOtherResult()
	{
		BulkProcessingResult<List<TeamsIdentifier>> prev = previous(2);
		// With no batch result, the previous result must come back as the very same object.
		assertSame(prev, MergeBulkResultsForBulkEdit.mergeBulkProcessingResults(null, prev));
		// With no previous result, the batch's code 2 is kept and its one failed id is still
		// wrapped in a one-element list.
		BulkProcessingResult<List<TeamsIdentifier>> only = MergeBulkResultsForBulkEdit.mergeBulkProcessingResults(batch(2, "A1"), null);
		assertEquals(2, only.getResultCode());
		assertEquals(Arrays.asList(Arrays.asList(new TeamsIdentifier("A1"))), only.getFailedObjects());
	}
}
