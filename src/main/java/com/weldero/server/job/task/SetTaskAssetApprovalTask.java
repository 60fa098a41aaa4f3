/*
 * Records the session user's approval state for an asset of a task, reporting the outcome through
 * TaskOperationResult's status and error fields rather than by throwing. The user must be assigned
 * to the task, and setting the same non-NONE state as their latest approval is refused. If an
 * approval comment is present, it is first stored as a review comment, and the returned comment id
 * is linked to the approval record before that record is saved.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetApproval;
import com.weldero.job.task.AssetApprovalState;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.job.task.TaskOperationResult;
import com.weldero.server.job.entity.AssetApprovalEntity;
import com.weldero.server.job.entity.AssetReviewCommentEntity;
import com.weldero.server.job.entity.TaskAssignedUserEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles marking assets of a task as approved or rejected.
 */
public class SetTaskAssetApprovalTask extends TeamsTask<TaskOperationResult>
{
	private static final Log log = LogFactory.getLog(SetTaskAssetApprovalTask.class);

	private AssetApproval assetApproval = null;

	public SetTaskAssetApprovalTask(AssetApproval assetApproval)
	{
		this.assetApproval = assetApproval;
	}

	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("assetApproval", assetApproval);
	}

	protected TaskResult<TaskOperationResult> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");

		TaskResult<TaskOperationResult> result = new TaskResult<TaskOperationResult>();
		TaskOperationResult taskOperationResult = new TaskOperationResult();
		
		// The lookup is keyed by task id and the session's user id; a null result means this user
		// has no assignment on the task.
		TaskAssignedUserEntity taskAssignedUserEntity=TaskStorageManager.getInstance().getTaskAssignedUserEntity(assetApproval.getTaskId(), session.getUserId(),taskRequest.getStorageContext());
		
		// Validate if this method is being in context of a valid logged in user and task assignment
		if(taskAssignedUserEntity == null){
			log.error("User is not a participant of the task.");
			taskOperationResult.setError(TaskOperationResult.FAILURE_REASON.INVALID_USER);
			taskOperationResult.setStatus(TaskOperationResult.STATUS.FAILURE);
		}else{
			
			// Any user id supplied by the caller is replaced with the session user's id, so the
			// duplicate check and all stored records use the session identity.
			assetApproval.setUserId(session.getUserId());
		
			// Check if asset is already approved/rejected with the same state
			AssetApprovalEntity existingassetApprovalEntity=TaskStorageManager.getInstance().getLatestAssetApproval(assetApproval.getTaskId(), assetApproval.getAssetId(), assetApproval.getUserId() ,taskRequest.getStorageContext());
			// Only an exact repeat of a non-NONE state is blocked. For example, latest APPROVED
			// and new APPROVED fails with ALREADY_APPROVED, while latest APPROVED and new REJECTED
			// proceeds, as does a repeat of NONE.
			if((existingassetApprovalEntity!= null) &&(existingassetApprovalEntity.getAssetApproval().getAssetApprovalState() != AssetApprovalState.NONE)&&
					(existingassetApprovalEntity.getAssetApproval().getAssetApprovalState() == assetApproval.getAssetApprovalState())){
				
				log.debug("Asset is already APPROVED/REJECTED. So, returning task operation result as FAILURE.");
				taskOperationResult.setStatus(TaskOperationResult.STATUS.FAILURE);
				
				// An error reason is set only for APPROVED or REJECTED; for any other repeated
				// state, the result is FAILURE with no reason.
				if(assetApproval.getAssetApprovalState() == AssetApprovalState.APPROVED)
					taskOperationResult.setError(TaskOperationResult.FAILURE_REASON.ALREADY_APPROVED);
				
				else if(assetApproval.getAssetApprovalState() == AssetApprovalState.REJECTED)
					taskOperationResult.setError(TaskOperationResult.FAILURE_REASON.ALREADY_REJECTED);
				
				result.setResultObject(taskOperationResult);
				return result;
			}
			
				log.debug("Setting task asset approval state. Approval state - "+assetApproval.getAssetApprovalState().name()
						+" Asset id - "+assetApproval.getAssetId().asString()+" Task id - "+assetApproval.getTaskId());
				
				AssetApprovalEntity assetApprovalEntity=new AssetApprovalEntity();
				
				assetApprovalEntity.setAssetApproval(assetApproval);
				assetApprovalEntity.setAssetId(assetApproval.getAssetId());
				assetApprovalEntity.setTaskId(assetApproval.getTaskId());
				
				// A missing date is filled with the current time, and the review comment below
				// reuses the same date.
				if(assetApproval.getApprovalDate() == null)
					assetApproval.setApprovalDate(new Date());
				assetApprovalEntity.setUserId(assetApproval.getUserId());
				
				// If asset has approval comment, then create an asset comment for the asset and link it with the
				// asset approval record
				if(assetApproval.getApprovalComment() != null){
					
					AssetReviewComment assetReviewComment=new AssetReviewComment();
					assetReviewComment.setAssetId(assetApproval.getAssetId());
					assetReviewComment.setTaskId(assetApproval.getTaskId());
					assetReviewComment.setComment(assetApproval.getApprovalComment());
					assetReviewComment.setCommentDate(assetApproval.getApprovalDate());
					assetReviewComment.setUserId(assetApproval.getUserId());
					assetReviewComment.setJobId(assetApproval.getJobId());
					
					AssetReviewCommentEntity assetReviewCommentEntity=new AssetReviewCommentEntity();
					assetReviewCommentEntity.setAssetReviewComment(assetReviewComment);
					
					// The comment is stored before the approval so that its id, read back from the
					// entity on the next line, can be put on the approval record.
					TaskStorageManager.getInstance().addTaskAssetReviewComment(assetReviewCommentEntity,taskRequest.getStorageContext());
					assetApprovalEntity.setApprovalCommentId(assetReviewCommentEntity.getCommentId());
				}
				
				TaskStorageManager.getInstance().setTaskAssetApproval(assetApprovalEntity,taskRequest.getStorageContext());
				taskOperationResult.setStatus(TaskOperationResult.STATUS.SUCCESS);
				// Carries the comment id linked above; when no comment was given, this code never
				// sets one on the entity.
				taskOperationResult.setCommentId(assetApprovalEntity.getApprovalCommentId());
		}		
			// Reached by both the invalid-user path and the success path; the duplicate case has
			// already returned.
			result.setResultObject(taskOperationResult);
			
			
			log.trace("<<executeTask()");
			return result;
		}
}
