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
 *  This class provides a task for adding assets to a creative review
 */
public class AddAssetsToReviewTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(AddAssetsToReviewTask.class);

    private TeamsIdentifier _reviewId;
    private List<AssetIdentifier> _assetIds;

    /**
     *  Constructor for the AddAssetsToReviewTask object
     *
     * @param  creativeReviewId  The creative review to add the assets to
     * @param  assetIds          The assets to add
     */
    public AddAssetsToReviewTask(TeamsIdentifier creativeReviewId, List<AssetIdentifier> assetIds) {
        _reviewId = creativeReviewId;
        _assetIds = assetIds;

    }

    /**
     *  validates the task required parameters
     *
     * @exception  BaseTeamsException
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("assetIds", _assetIds);

    }

    /**
     *  Execute task
     *
     * @return                 The TaskResult
     * @exception  BaseTeamsException
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. AddAssetsToReviewTask");

        // Only a review administrator may add assets; the check runs before any read or write, so
        // an unauthorized caller changes nothing.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }

        TaskResult taskResult = new TaskResult();

        //fetch review to get Name & duedate(for eventing)
        CreativeReviewEntity review;
        // The review is read before the assets are added because its name and due date are needed
        // for the event; a failure here stops the task before the review is modified.
        review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());

        // The asset list is only checked for null, so an empty list reaches the storage manager as
        // is.
        CreativeReviewStorageManager.getInstance().addAssetsToReview(_reviewId, _assetIds, request.getStorageContext());

        // The result is the review identifier, not the list of added assets.
        taskResult.setResultObject(_reviewId);

        //command for eventing unless event sending is suppressed
        if (!request.isEventSendingSuppressed()) {
            // The event carries the same asset list that was stored, together with the review name
            // and due date read earlier.
            CreativeReviewEventUtil.sendAddedAssetsIntoReviewEvent(_assetIds, _reviewId, review.getCreativeReview().getName(), review.getCreativeReview().getDueDate(), session);
        }
        log.trace("<<<ExecuteTask. AddAssetsToReviewTask");

        return taskResult;

    }
}
