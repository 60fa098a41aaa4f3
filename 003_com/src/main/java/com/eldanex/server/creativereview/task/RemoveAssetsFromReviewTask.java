/*
 * Removes a list of asset ids from a review, but only for a caller who passes the review admin
 * check, and then announces the removal. The order is fixed: authorise, remove in storage, reload
 * the review to read its name, and then send the event unless the request suppresses events. The
 * result object is the review id.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remove assets from an existing review
 *
 */
public class RemoveAssetsFromReviewTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RemoveAssetsFromReviewTask.class);
    private TeamsIdentifier _reviewId;
    /**
     * Passed unchanged to storage and to the event. Only null is rejected, so an empty list passes
     * validation.
     */
    private List<AssetIdentifier> _assetIds;

    /**
     * Constructor
     */
    public RemoveAssetsFromReviewTask(TeamsIdentifier creativeReviewId,
            List<AssetIdentifier> assetIds) {
        _reviewId = creativeReviewId;
        _assetIds = assetIds;
    }

    /**
     * Validates request and parameters for this task.
     * @param request  TaskRequest sent to this task.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("assetIds", _assetIds);
    }

    /**
     * Main execution point for the task.
     * @param request
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. RemoveAssetsFromReview");
        // The check uses the calling user's id from the session, not a user named in the request.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());

        if (isAdmin == false) {

            // Thrown before any storage change, so a caller who is not an admin leaves the review
            // untouched.
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }

        TaskResult taskResult = new TaskResult();

        //Remove the assets from the review
        CreativeReviewStorageManager.getInstance().removeAssetsFromReview(_reviewId, _assetIds, request.getStorageContext());
        // The result carries the review id, not the removed assets.
        taskResult.setResultObject(_reviewId);

        // Read after the removal only to supply the review name for the event. It is fetched even
        // when event sending is suppressed.
        CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());

        // Events are skipped when the request suppresses them; the storage removal has already
        // happened either way.
        if (request.isEventSendingSuppressed() == false) {

            CreativeReviewEventUtil.sendRemovedAssetsFromReviewEvent(_assetIds, _reviewId, review.getCreativeReview().getName(), session);
        }

        log.trace("<<<ExecuteTask. RemoveAssetsFromReview");
        return taskResult;
    }
}
