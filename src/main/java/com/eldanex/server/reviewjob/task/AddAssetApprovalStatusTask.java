package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Task that adds or updates the approval status of an asset for a review job task.
 */

public class AddAssetApprovalStatusTask extends ReviewJobBaseTask<ReviewJobStateChangeResult> {
    private static final Log log = LogFactory.getLog(AddAssetApprovalStatusTask.class);
    private TeamsIdentifier _taskId = null;
    private AssetIdentifier _assetId = null;
    private ReviewJobAssetApprovalState _status = null;
    private String _comment = null;
    private UserIdentifier _userId = null;

    /**
     * Constructor
     * @param taskId - the task identifier
     * @param userId - the user who approved the asset (the session user is used if null)
     * @param assetId - the asset approved or not approved
     * @param status - the state of the asset approval
     * @param comment - the approval comment
     */
    public AddAssetApprovalStatusTask(TeamsIdentifier taskId, UserIdentifier userId, AssetIdentifier assetId, ReviewJobAssetApprovalState status, String comment) {
        this._taskId = taskId;
        this._userId = userId;
        this._assetId = assetId;
        this._status = status;
        this._comment = comment;
    }

    /**
     * @param request the task request
     * @param session the security session
     * @return ReviewJobStateChangeResult encapsulating the status (success/failure) and the reason (optional)
     * for failure
     * @throws com.eldanex.common.exception.BaseTeamsException
     *
     */
    @Override
    protected TaskResult<ReviewJobStateChangeResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>executeTask");

        ReviewJobStateChangeResult statusResult = new ReviewJobStateChangeResult();
        TaskResult<ReviewJobStateChangeResult> taskResult = new TaskResult<ReviewJobStateChangeResult>();
        taskResult.setResultObject(statusResult);
        Integer assetVersion = null;
        TeamsIdentifier reviewJobId = null;
        TeamsIdentifier originalAssetId = null;

        // retrieve the review job task
        ReviewJobTask jobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
        if (jobTask == null) {
            log.warn("An invalid review task id specified:" + _taskId);
            super.assertParameter("Review Task ID", jobTask != null, "Invalid Review Task ID specified.");
        }
        // ensure that the task status is one that accepts approvals

        if (jobTask.getTaskStatus().getId().intValue() != 1001 && jobTask.getTaskStatus().getId().intValue() != 1002) {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Asset approvals cannot be added for tasks which are inactive");
        }

        // ensure that the review job status is that of active
        if (!jobTask.isActive()) {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Asset approvals cannot be added for review jobs which are inactive");
        }

        reviewJobId = jobTask.getReviewJobId();

        if(_userId == null)
            _userId = session.getUserId();

        // ensure that the user is the participant of the task
        if (!_userId.equalsId(jobTask.getParticipant().getUserId())) {
            statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_USER);
            statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }

        // check if user is an admin and get security session for proxy
        SecuritySession activeSession = session;
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(reviewJobId , request, session);
        if (proxySession != null) {
            activeSession = proxySession;
        }

        // to go ahead with adding the asset approval, first ensure that the (doc level) approval does not already exist
        List<ReviewJobAssetApprovalEntity> assetApprovalHistory = ReviewJobStorageManager.getInstance().getAssetApprovalHistory(reviewJobId, _assetId, request.getStorageContext());
        if (assetApprovalHistory != null && !assetApprovalHistory.isEmpty()) {
            for (ReviewJobAssetApprovalEntity approvalEntity: assetApprovalHistory) {
                if (approvalEntity.isDocLevelApproval()) {
                    statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                    statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.ALREADY_APPROVED);
                    return taskResult;
                }
                assetVersion = approvalEntity.getAssetVersion();
                originalAssetId = approvalEntity.getOriginalId();
            }
        }

        boolean hasApprovalRight = false;
        ReviewJobTaskType taskType = jobTask.getTaskType();
        // reviewers with approval rights can directly approve an asset.Any other reviewer is just voting for approval.
        if (taskType.getId().intValue() == ReviewJobConstants.TASK_TYPE.APPROVE_ASSET_TASK.getValue()) {
            hasApprovalRight = true;
        }
        if (originalAssetId ==null){
            AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetById(request.getStorageContext(), _assetId, activeSession);
            assetVersion = assetEntity.getAsset().getVersion();
            originalAssetId = assetEntity.getOriginalUoiId();
        }
        // an existing approval entry of the user is updated, otherwise a new entry is added
        ReviewJobAssetApprovalEntity approvalEntity = ReviewJobStorageManager.getInstance().getUserAssetApprovalStatus(_taskId, _assetId, _userId, request.getStorageContext());
        if (approvalEntity != null) {
            approvalEntity.setApprovalState(_status);
            approvalEntity.setApprovalDate(new Date());
            approvalEntity.setApprovalComment(_comment);
            approvalEntity.setDocLevelApproval(hasApprovalRight);
        }
        else {
            approvalEntity = new ReviewJobAssetApprovalEntity();
            approvalEntity.setApprovalDate(new Date());
            approvalEntity.setReviewJobId(reviewJobId);
            approvalEntity.setTaskId(_taskId);
            approvalEntity.setAssetId(_assetId);
            approvalEntity.setUserId(_userId);
            approvalEntity.setAssetVersion(assetVersion);
            approvalEntity.setApprovalState(_status);
            approvalEntity.setDocLevelApproval(hasApprovalRight);
            approvalEntity.setOriginalId(originalAssetId);
            approvalEntity.setApprovalComment(_comment);
        }

        ReviewJobStorageManager.getInstance().saveOrUpdateAssetApprovalStatus(approvalEntity, request.getStorageContext());

        // raise workflow event
        if (!request.isEventSendingSuppressed()) {

            List<NameValue> dataList = new ArrayList<NameValue>(3);
            dataList.add(new NameValue("Asset Id", _assetId.asString()));
            dataList.add(new NameValue("Approval State", _status.getId().intValue()));
            if (_status.getName() != null) {
                dataList.add(new NameValue("Approval State Name", _status.getName()));
            }

            // raise doc-level or voting event depending on the reviewer's capabilities
            if (hasApprovalRight) {
                String message = "User has updated doc level approval status to a review job task.";
                raiseReviewJobTaskEvent(session, WorkflowEvents.DOCLEVEL_REVIEWJOBTASK_APPROVAL_STATE_EVENT_ID, jobTask, 22, dataList, message);
            }
            else {
                String message = "User has voted to approve to a review job task.";
                raiseReviewJobTaskEvent(session, WorkflowEvents.VOTING_REVIEWJOBTASK_APPROVAL_STATE_EVENT_ID, jobTask, 22, dataList, message);
            }
        }
        log.trace("<<<executeTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Review Job Task ID", _taskId);
        super.assertParameterNotNull("Asset ID", _assetId);
        super.assertParameterNotNull("Review Asset Status", _status);
    }
}
