package com.eldanex.reviewjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;

/**
 * The outcome rules of the review job tasks: bulk asset assignment, per-element errors, task
 * activity and the role styles of quick lists.
 */
public class ReviewJobResultsTest
{
	@Test
	public void bulkAssignmentIsPartialWhenSomeTasksGotAssetsAndSomeFailed()
	{
		BulkAssetAssignmentResult result = new BulkAssetAssignmentResult();
		BulkAssetAssignmentResult.TaskLevelResult ok = new BulkAssetAssignmentResult.TaskLevelResult(new TeamsIdentifier("t1"), "one");
		ok.addValidId(new AssetIdentifier("a1"));
		BulkAssetAssignmentResult.TaskLevelResult failed = new BulkAssetAssignmentResult.TaskLevelResult(new TeamsIdentifier("t2"), "two");
		failed.addError(new AssetIdentifier("a1"), ReviewJobConstants.ERROR.EXISTING_ELEMENT);
		result.addTaskLevelResult(ok);
		result.addTaskLevelResult(failed);
		assertEquals(BulkAssetAssignmentResult.STATUS.PARTIAL, result.calculateResult());
	}

	@Test
	public void bulkAssignmentFailsWhenNoTaskGotAnAsset()
	{
		BulkAssetAssignmentResult result = new BulkAssetAssignmentResult();
		result.addError(new AssetIdentifier("a1"), ReviewJobConstants.ERROR.ASSET_NOT_FOUND);
		result.addTaskLevelResult(new BulkAssetAssignmentResult.TaskLevelResult(new TeamsIdentifier("t1"), "one"));
		assertEquals(BulkAssetAssignmentResult.STATUS.FAILURE, result.calculateResult());
	}

	@Test
	public void errorsOfOneElementAreCollectedUnderOneEntry()
	{
		ReviewJobResult result = new ReviewJobResult();
		result.appendError(new TeamsIdentifier("q1"), ReviewJobConstants.ERROR.QUICKLIST_INVALID);
		result.appendError(new TeamsIdentifier("q1"), ReviewJobConstants.ERROR.DATABASE_ERROR);
		result.appendError(new TeamsIdentifier("q2"), ReviewJobConstants.ERROR.QUICKLIST_NOT_FOUND);
		assertEquals(2, result.getErrorList().size());
		assertEquals(Arrays.asList(ReviewJobConstants.ERROR.QUICKLIST_INVALID, ReviewJobConstants.ERROR.DATABASE_ERROR),
			result.getError(new TeamsIdentifier("q1")).getReasons());
		assertNull(result.getError(new TeamsIdentifier("q3")));
	}

	@Test
	public void taskIsActiveOnlyWhileNotDeletedAndItsJobIsInProgress()
	{
		ReviewJobTask task = new ReviewJobTask();
		ReviewJobSummary job = new ReviewJobSummary();
		job.setActive(true);
		task.setParentJobInfo(job);
		assertTrue(task.isActive());
		task.setIsDeleted(true);
		assertFalse(task.isActive());
		task.setIsDeleted(false);
		job.setActive(false);
		assertFalse(task.isActive());
	}

	@Test
	public void assigneeIsFoundByUserId()
	{
		ReviewJobTask task = new ReviewJobTask();
		ReviewJobParticipant participant = new ReviewJobParticipant();
		participant.setUserId(new UserIdentifier("u1"));
		ReviewJobTaskAssignDetail detail = new ReviewJobTaskAssignDetail();
		detail.setTaskAssignee(participant);
		task.getTaskAssignedDetailList().add(detail);
		assertEquals(detail, task.getDetailByUserId(new UserIdentifier("u1")));
		assertNull(task.getDetailByUserId(new UserIdentifier("u2")));
		assertEquals(Arrays.asList(new UserIdentifier("u1")).get(0).asString(), task.getTaskAssigneeUserIdsList().get(0).asString());
	}

	@Test
	public void jobManagerRoleServesClassicAndSimplifiedJobs()
	{
		ReviewJobRole manager = new ReviewJobRole(ReviewJobConstants.JOB_MANAGER_ROLE_ID, null);
		assertTrue(manager.isOldStyleRole());
		assertTrue(manager.isSimpleStyleRole());
		ReviewJobRole collaborator = new ReviewJobRole(ReviewJobConstants.SIMPLE_ROLE.COLLABORATOR.getRoleId(), null);
		assertFalse(collaborator.isOldStyleRole());
		assertTrue(collaborator.isSimpleStyleRole());
		assertNull(ReviewJobConstants.ORIGINAL_ROLE.valueOfRoleId(Integer.valueOf(99)));
	}
}
