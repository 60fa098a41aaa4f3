/*
 * Checks the order in which HightailAssetsSyncDecider picks a Hightail sync category: new
 * versions, then new files, then approval statuses. A category named in nextSyncCategory by the
 * step before overrides that order. Each decision also has to mark the job as a Hightail sync job
 * in the context. A missing sync state ends in COMPLETED.
 */
package com.weldero.server.job.step.reviewjob;

import static org.junit.Assert.assertEquals;

import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.entity.TeamsIdentifier;
import com.weldero.job.JobContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Hightail sync job's branch choice: new versions, then new files, then approval statuses.
 */
public class HightailAssetsSyncDeciderTest
{
	/**
	 * One file with version v1 and an id formed as f- plus the name, for example f-a.jpg; only the
	 * list's non-emptiness matters to the decider.
	 */
	private static List<HightailFileData> files(String name)
	{
		List<HightailFileData> list = new ArrayList<HightailFileData>();
		list.add(new HightailFileData(name, "f-" + name, "v1"));
		return list;
	}

	/**
	 * A null category leaves the key out. The helper also asserts the isHigtailSyncJob flag after
	 * every decision, including the COMPLETED ones.
	 */
	private static String decide(ReviewJobHightailSyncState state, String nextSyncCategory) throws Exception
	{
		JobContext context = new JobContext();
		context.getData().put("reviewJobHightailSyncState", state);
		if (nextSyncCategory != null)
		{
			context.getData().put("nextSyncCategory", nextSyncCategory);
		}
		String status = new HightailAssetsSyncDecider().executeDecider(null, context).getStatus();
		assertEquals("the job is marked as a Hightail sync job", "true", context.getData().get("isHigtailSyncJob"));
		return status;
	}

	@Test
	public void firstPendingCategoryIsSyncedFirst() throws Exception
	{
		ReviewJobHightailSyncState state = new ReviewJobHightailSyncState(new TeamsIdentifier("rj1"));
		state.setNewFileVersionList(files("a.jpg"));
		state.setNewFileList(files("b.jpg"));
		state.setNewApprovalStatusList(files("c.jpg"));
		// All three lists are filled and no category is named, so the first in order wins.
		assertEquals("NEW_VERSIONS", decide(state, null));
	}

	@Test
	public void categoryNamedByThePreviousStepIsTheOnlyOneLeft() throws Exception
	{
		// After the check-in pass SyncContentStep names NEW_FILES: the versions still listed are
		// not synced again.
		ReviewJobHightailSyncState state = new ReviewJobHightailSyncState(new TeamsIdentifier("rj1"));
		state.setNewFileVersionList(files("a.jpg"));
		state.setNewFileList(files("b.jpg"));
		// Lower-case new_files still selects NEW_FILES, and the version list that is still filled
		// is passed over.
		assertEquals("NEW_FILES", decide(state, "new_files"));
		state.setNewFileList(Collections.<HightailFileData>emptyList());
		state.setNewApprovalStatusList(files("c.jpg"));
		// With NEW_FILES named and its list empty, the result is COMPLETED, even though the
		// approval list still has an entry.
		assertEquals("nothing left in the named category completes the sync", "COMPLETED", decide(state, "NEW_FILES"));
	}

	@Test
	public void missingSyncStateCompletesTheJob() throws Exception
	{
		// The state is stored as a null value, and no category is set.
		assertEquals("COMPLETED", decide(null, null));
	}
}
