/*
 * Records an approval decision that arrives from Hightail as a final approval on an asset of a
 * review job. executeTask takes the review job id, the original asset id and the asset id from the
 * file data's reviewJobHightailFile. It loads the review job and checks that it exists, has
 * Hightail reviews enabled and that the session user passes ReviewJobUtils.isValidAdmin. It then
 * fetches the job access task and the asset, deletes any existing final approval for the original
 * asset, and saves a new document-level approval when the approval type maps to a state.
 * validateRequestAndParameters asserts every file-data field that executeTask later reads without
 * checking.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * @description Sync the asset approval status set by HighTail to Review Job.
 * 
 */
public class SyncAssetApprovalStatusFromHightailTask extends ReviewJobBaseTask<Void> {	
	private static final Log log = LogFactory.getLog(SyncAssetApprovalStatusFromHightailTask.class);
	/**
	 * Holds the approval type and the reviewJobHightailFile record; the constructor sets it and
	 * both task methods read it.
	 */
	private HightailFileData _fileData;
	
	/**
	 * Stores the argument unchecked, so a null here is only rejected when
	 * validateRequestAndParameters runs.
	 */
	public SyncAssetApprovalStatusFromHightailTask(HightailFileData fileData) {
		_fileData = fileData;
	}
		
	/**
	 * @see TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		log.trace(">>>executeTask");
		
		// reviewJobId finds the job, originalId keys the lookup and the new approval record, and
		// assetId names the concrete asset whose version is stored.
		TeamsIdentifier reviewJobId = _fileData.getReviewJobHightailFile().getReviewJobId();
		TeamsIdentifier originalId  = _fileData.getReviewJobHightailFile().getOriginalAssetId();
		AssetIdentifier assetId     = _fileData.getReviewJobHightailFile().getAssetId(); 
		
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());		
		// Has to run before retrieveJobAccessTask, which calls reviewJob.getId() and would fail on
		// the null job that retrieveReviewJobById may return.
		performAdditionalValidations(reviewJob, reviewJobId, request, session);		
		ReviewJobTask jobAccessTask = retrieveJobAccessTask(reviewJob, request, session);
		// The asset is loaded only to read its version for the new approval record.
		AssetEntity assetEntity = retrieveAsset(assetId, reviewJob, request, session);
		
		// The lookup passes only the review job id and the original asset id, with the other
		// criteria left null.
		ReviewJobAssetApprovalEntity existingApprovalEntity = 
				ReviewJobStorageManager.getInstance().getFinalAssetApprovalStatus(reviewJobId, null, 
						originalId, null, request.getStorageContext());
		
		// The delete comes before the approval type is mapped, so a pending type removes the
		// existing approval and saves nothing in its place.
		if (existingApprovalEntity != null) {
			// delete previous approval, whatever it was. HightailApproval always overrules.
			ReviewJobStorageManager.getInstance().deleteAssetApprovalEntity(existingApprovalEntity, request.getStorageContext());
		}
		
		// The result is null for any type other than APPROVED or REJECTED, and that skips both the
		// save and the event.
		ReviewJobAssetApprovalState newApprovalState = mapApprovalTypeToApprovalState(_fileData.getApprovalType());
		if (newApprovalState != null) {
			ReviewJobAssetApprovalEntity approvalEntity = new ReviewJobAssetApprovalEntity();		
			approvalEntity.setApprovalDate(new Date());		
			approvalEntity.setReviewJobId(reviewJobId);		
			// The approval is attached to the job access task found earlier.
			approvalEntity.setTaskId(jobAccessTask.getId());		
			approvalEntity.setAssetId(assetId);		
			// The approval is recorded under the session user even when retrieveAsset loaded the
			// asset through a proxy session.
			approvalEntity.setUserId(session.getUserId());		
			approvalEntity.setAssetVersion(assetEntity.getAsset().getVersion());		
			approvalEntity.setApprovalState(newApprovalState);		
			approvalEntity.setDocLevelApproval(true);		
			approvalEntity.setOriginalId(originalId);		
			approvalEntity.setApprovalComment(null);
			
			ReviewJobStorageManager.getInstance().saveOrUpdateAssetApprovalStatus(approvalEntity, request.getStorageContext());		
				
			// raise an event that the status has been updated
			if (!request.isEventSendingSuppressed()) {
				List<NameValue> dataList = new ArrayList<NameValue>(2);
				dataList.add(new NameValue("Asset Id", assetId.asString()));
				// Holds the numeric state id from mapApprovalTypeToApprovalState, which is 10 for
				// approved or 30 for rejected.
				dataList.add(new NameValue("Approval State", newApprovalState.getId().intValue()));
				
				String message = "User has updated doc level approval status to a review job task.";
				raiseReviewJobTaskEvent(session, WorkflowEvents.DOCLEVEL_REVIEWJOBTASK_APPROVAL_STATE_EVENT_ID, 
						jobAccessTask, 22, dataList, message, request);		
			}	
		}
			
		log.trace("<<<executeTask");
		// Returns an empty result because the task's work is the stored approval and the optional
		// event.
		return new TaskResult<Void>();
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Each nested path is asserted only after its parent, so a missing reviewJobHightailFile
		// is reported before its ids are read.
		super.assertParameterNotNull("fileData", _fileData);		
		super.assertParameterNotNull("fileData.approvalType", _fileData.getApprovalType());		
		super.assertParameterNotNull("fileData.reviewJobHightailFile", _fileData.getReviewJobHightailFile());		
		super.assertParameterNotNull("fileData.reviewJobHightailFile.reviewJobId", _fileData.getReviewJobHightailFile().getReviewJobId());		
		super.assertParameterNotNull("fileData.reviewJobHightailFile.originalAssetId", _fileData.getReviewJobHightailFile().getOriginalAssetId());
		super.assertParameterNotNull("fileData.reviewJobHightailFile.assetId", _fileData.getReviewJobHightailFile().getAssetId());		
	}

	/**
	 * Runs RetrieveJobAccessTaskByJobIdTask with the caller's request and session, then rejects a
	 * task that is missing, whose status id is not 1001 or 1002, or that is not active, in that
	 * order.
	 */
	private ReviewJobTask retrieveJobAccessTask(ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		ReviewJobTask jobAccessTask = null;
        
		// Retrieve Job Access task
        RetrieveJobAccessTaskByJobIdTask retrieveTask = new RetrieveJobAccessTaskByJobIdTask(reviewJob.getId());
        TaskResult<ReviewJobTask> retrieveResult = retrieveTask.execute(request, session);
        jobAccessTask = retrieveResult.getResultObject();

        // validate
        if (jobAccessTask == null) {
            throw new BaseTeamsException("message.error.reviewjob.task.not-found",
                    "No Job Access task exists for this job");
        }

        // only open (1001) or in-process (1002) tasks accept approvals
        if ((jobAccessTask.getTaskStatus().getId().intValue() != 1001)
                && (jobAccessTask.getTaskStatus().getId().intValue() != 1002)) {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active",
                    "Asset approvals cannot be added for tasks which are inactive");
        }

        // The active flag is checked separately from the status id, so a task in an accepted
        // status can still be refused here.
        if (!jobAccessTask.isActive()) {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active",
                    "Asset approvals cannot be added for review jobs which are inactive");
        }
                
        return jobAccessTask;
	}
	
	/**
	 * The null check comes first because the Hightail flag check and the admin check both read
	 * reviewJob.
	 */
	private void performAdditionalValidations(ReviewJob reviewJob, TeamsIdentifier reviewJobId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (reviewJob == null) {
			// The message uses the requested id because reviewJob itself is null here.
			throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + reviewJobId.asString() + "]");
		} else if (!reviewJob.getHightailReviews()) {
			throw new BaseTeamsException("message.error.reviewjob.task.invalid-for-type", "Not a Hightail Review Job task.");
		} 
		
		if (!ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId())) {		
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}
	}
	
	/**
	 * Maps APPROVED to a new state with id 10 and REJECTED to one with id 30. Any other value,
	 * including null, returns null.
	 */
	private ReviewJobAssetApprovalState mapApprovalTypeToApprovalState(HightailFileData.ApprovalType htApprovalType) {
		ReviewJobAssetApprovalState approvalState = null;
		
		if (HightailFileData.ApprovalType.APPROVED.equals(htApprovalType)) {
			approvalState = new ReviewJobAssetApprovalState();
			approvalState.setId(10);
		} else if (HightailFileData.ApprovalType.REJECTED.equals(htApprovalType)) {
			approvalState = new ReviewJobAssetApprovalState();
			approvalState.setId(30);
		}
		// ignore pending states.
		
		return approvalState;
	}
	
	/**
	 * Prefers a proxy session from ReviewJobUtils.getProxySecuritySession and falls back to the
	 * caller's session when that returns null. It then runs RetrieveAssetTask with the flag true
	 * and returns the task's result object.
	 */
	private AssetEntity retrieveAsset(AssetIdentifier assetId, ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        SecuritySession activeSession = session;
		SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
        if (proxySession != null) {
        	activeSession = proxySession;
        }
    	TaskResult<AssetEntity> assetResult = new RetrieveAssetTask(assetId, true).execute(request, activeSession);        
        return assetResult.getResultObject();
	}
}
