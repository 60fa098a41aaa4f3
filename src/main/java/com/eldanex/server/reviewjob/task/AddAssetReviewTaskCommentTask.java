/*
 * Records a user's comment on one asset within a review job task and returns a
 * ReviewJobStateChangeResult wrapped in a TaskResult. executeTask loads the task and accepts it
 * only if its status id is 1001 or 1002 and it is active. It then allows only the task's
 * participant or a job admin. The asset version and original id come from the job's approval
 * history, where any document-level approval stops the task with ALREADY_APPROVED; when the
 * history does not supply them, they come from the asset itself. A comment equal to one the user
 * already has on that asset is refused as DUPLICATE_COMMENT; otherwise it is saved.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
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
 * 
 * This class is responsible for adding asset level comments to given Asset by authorized user
 * 
 */
public class AddAssetReviewTaskCommentTask extends TeamsTask<ReviewJobStateChangeResult>
{
    private final static Log log = LogFactory.getLog(AddAssetReviewTaskCommentTask.class);

    //instance variables 
    private TeamsIdentifier _taskId = null;
    private AssetIdentifier _assetId = null;
    private String _comment = null;

    /**
     * Public constructor to initialize member varibles
     */
    public AddAssetReviewTaskCommentTask(TeamsIdentifier taskId, AssetIdentifier assetId, String comment)
    {
        // Stores the arguments unchecked; validateRequestAndParameters is where a null argument is
        // rejected.
        _taskId = taskId;
        _assetId = assetId;
        _comment = comment;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<ReviewJobStateChangeResult> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>>executeTask");

        ReviewJobStateChangeResult statusResult = new ReviewJobStateChangeResult();
        TaskResult<ReviewJobStateChangeResult> taskResult = new TaskResult<ReviewJobStateChangeResult>();
        // The status object is attached to the result before any check, so each early return below
        // hands back this same result carrying whatever failure was set on it.
        taskResult.setResultObject(statusResult);

        Integer assetVersion = null;
        TeamsIdentifier reviewJobId = null;
        TeamsIdentifier originalAssetId = null;

        UserIdentifier userId = session.getUserId();        
        //Get Review Job task
        ReviewJobTask jobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
        if(jobTask == null)
        {
            // A missing task is logged and then reported through assertParameter with a condition
            // that is false at this point.
            log.warn("An invalid review task id specified:" + _taskId);
            super.assertParameter("Review Task ID", jobTask != null, "Invalid Review Task ID specified.");               
        }
        // Only task statuses 1001 and 1002 accept comments
        if(jobTask.getTaskStatus().getId().intValue() != 1001 &&
                jobTask.getTaskStatus().getId().intValue() != 1002)
        {
            // The specifed action cannot be performed as the review job task is either inactive or complete
            throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Asset comments cannot be added for tasks which are inactive");
        }

        // The activity flag is checked separately from the status id above, so a task whose status
        // id passes can still be refused here.
        if(!jobTask.isActive())
        {
            // The specifed action cannot be performed as the review job is not active.
            throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Asset comments cannot be added for review jobs which are inactive");
        }
        reviewJobId = jobTask.getReviewJobId();
        
        // Admin rights are checked against the review job, not the task, so an admin may comment
        // on a task assigned to another participant.
        boolean isValidAdmin = ReviewJobUtils.isValidAdmin(request, reviewJobId, session.getUserId());
        
        //Check if user is valid reviewer 
        if(!userId.equalsId(jobTask.getParticipant().getUserId()) && !isValidAdmin)
        {
            // An unauthorized user gets a FAILURE result with INVALID_USER rather than an
            // exception.
            statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_USER);
            statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }
        
        SecuritySession activeSession = session;
        // When the job yields a proxy session it replaces the caller's session, but only for the
        // asset lookup further down; the comment itself is still recorded under userId.
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(reviewJobId, request, session);
        if(proxySession != null)
        {
            activeSession = proxySession;
        }
        //Check if user has already approved the asset
        List<ReviewJobAssetApprovalEntity> assetApprovalHistory = ReviewJobStorageManager.getInstance().getAssetApprovalHistory(reviewJobId, _assetId, request.getStorageContext());
        if(assetApprovalHistory != null && !assetApprovalHistory.isEmpty())
        {
            for (ReviewJobAssetApprovalEntity approvalEntity : assetApprovalHistory)
            {
                // A single document-level approval anywhere in the history fails the comment, even
                // if earlier entries have already set the version and id.
                if(approvalEntity.isDocLevelApproval())
                {
                    // Fail the operation if the asset is document approved
                    statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                    statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.ALREADY_APPROVED);
                    return taskResult;                        
                }                
                // Each entry overwrites these two values, so the last entry in the list wins: with
                // entries for versions 2 then 3, the comment is recorded against version 3.
                assetVersion = approvalEntity.getAssetVersion();
                originalAssetId = approvalEntity.getOriginalId();
            }
        }
        // Null here means the history was null or empty, or its entries carried no original id;
        // the asset's current version and original id are used then.
        if(originalAssetId == null)
        {
            //User is adding comment to a new asset approval record so get the uoiId
            // and version of the asset            
            AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetById(request.getStorageContext(), _assetId, activeSession);
            assetVersion = assetEntity.getAsset().getVersion();
            originalAssetId = assetEntity.getOriginalUoiId();
        }
        
        ReviewJobAssetCommentEntity commentEntity = new ReviewJobAssetCommentEntity();
        commentEntity.setReviewJobId(reviewJobId);
        commentEntity.setTaskId(_taskId);
        commentEntity.setAssetId(_assetId);
        commentEntity.setUserId(userId);
        commentEntity.setAssetVersion(assetVersion);
        commentEntity.setOriginalId(originalAssetId);

        commentEntity.setReviewComment(_comment);
        // The review date is set before the duplicate check below, so that comparison runs on the
        // fully built entity.
        commentEntity.setReviewDate(new Date());
        
        TeamsIdentifier taskFilter = null;
        // The lookup is given the job, asset and user, with a null task filter in place of
        // _taskId.
        List<ReviewJobAssetCommentEntity> commentList = ReviewJobStorageManager.getInstance().getUserAssetReviewCommentEntities(reviewJobId, _assetId, taskFilter, userId, request.getStorageContext());        
        for (ReviewJobAssetCommentEntity comment : commentList)
        {
            // Duplicates are judged by ReviewJobAssetCommentEntity.equals; a match saves nothing
            // and returns FAILURE with DUPLICATE_COMMENT.
            if(comment.equals(commentEntity))
            {
                //no duplicate comments
                statusResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                statusResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.DUPLICATE_COMMENT);
                return taskResult;                        
            }
        }

        // Save comment
        ReviewJobStorageManager.getInstance().saveOrUpdateAssetReviewComment(commentEntity, request.getStorageContext());

        log.trace("<<<executeTask");

        // On success the status object is returned as created, with no result or error set on it
        // by this method.
        return taskResult;
    }

    /** (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     * This method validates the request parameters 
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // All three constructor arguments must be non-null; an empty comment string passes these
        // checks.
        super.assertParameterNotNull("Review Job Task ID", _taskId);
        super.assertParameterNotNull("Asset ID", _assetId);
        super.assertParameterNotNull("Review Comment", _comment);            
    }
}
