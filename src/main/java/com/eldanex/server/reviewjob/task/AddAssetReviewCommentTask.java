package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetCommentEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to add a new review comment for an asset in a review job.
 *
 * Only an admin of the review job may add such a comment, and only while the review job is
 * neither complete nor deleted.
 */
public class AddAssetReviewCommentTask extends TeamsTask<ReviewJobStateChangeResult> {
    private static final Log log = LogFactory.getLog(AddAssetReviewCommentTask.class);

    private TeamsIdentifier _reviewJobId = null;
    private AssetIdentifier _assetId = null;
    private String _comment = null;

    /**
     * Constructor
     *
     * @param reviewJobId - the review job identifier
     * @param assetId - the identifier for the asset to which the user is adding a comment
     * @param comment - the comment which the admin is adding
     */
    public AddAssetReviewCommentTask(TeamsIdentifier reviewJobId, AssetIdentifier assetId, String comment) {
        this._reviewJobId = reviewJobId;
        this._assetId = assetId;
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
        TeamsIdentifier originalAssetId = null;
        UserIdentifier userId = session.getUserId();

        if (!ReviewJobUtils.isValidAdmin(request, _reviewJobId, session.getUserId())) {
            statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
            statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }

        // ensure that the review job is neither complete nor deleted
        ReviewJob thisJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
        Integer jobState = thisJob.getStatus().getId();
        if ((ReviewJobConstants.STATUS_COMPLETE.equals(jobState)) || (ReviewJobConstants.STATUS_DELETED.equals(jobState))) {
            statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.JOB_INACTIVE);
            statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }

        // check if user is an admin and get security session for proxy
        SecuritySession activeSession = session;
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(_reviewJobId , request, session);
        if (proxySession != null) {
            activeSession = proxySession;
        }

        // to go ahead with adding the comment, first ensure that the (doc level) approval does not already exist
        List<ReviewJobAssetApprovalEntity> assetApprovalHistory = ReviewJobStorageManager.getInstance().getAssetApprovalHistory(_reviewJobId, _assetId, request.getStorageContext());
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

        if (originalAssetId ==null){
            AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetById(request.getStorageContext(), _assetId, activeSession);
            assetVersion = assetEntity.getAsset().getVersion();
            originalAssetId = assetEntity.getOriginalUoiId();
        }

        // now populate a new review comment entity
        ReviewJobAssetCommentEntity commentEntity = new ReviewJobAssetCommentEntity();
        commentEntity.setReviewJobId(_reviewJobId);
        commentEntity.setAssetId(_assetId);
        commentEntity.setUserId(userId);
        commentEntity.setAssetVersion(assetVersion);
        commentEntity.setOriginalId(originalAssetId);
        commentEntity.setReviewComment(_comment);
        commentEntity.setReviewDate(new Date());

        // retrieve the user's existing comments for the asset
        TeamsIdentifier taskFilter = null;
        List<ReviewJobAssetCommentEntity> commentList = ReviewJobStorageManager.getInstance().getUserAssetReviewCommentEntities(_reviewJobId, _assetId, taskFilter, userId, request.getStorageContext());
        // if an equal comment already exists, the new one is rejected as a duplicate
        for (ReviewJobAssetCommentEntity comment: commentList) {
            if (comment.equals(commentEntity)) {
                statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.DUPLICATE_COMMENT);
                return taskResult;
            }
        }
        // save the comment in the database
        ReviewJobStorageManager.getInstance().saveOrUpdateAssetReviewComment(commentEntity, request.getStorageContext());

        log.trace("<<<executeTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Review Job ID", _reviewJobId);
        super.assertParameterNotNull("Asset ID", _assetId);
        super.assertParameterNotNull("Review Comment", _comment);
    }
}
