/*
 * Creates a creative review through the storage manager as the session's user, writes the returned
 * identifier back onto the supplied review object and returns that identifier as the task result.
 * A creation event is then sent unless the request suppresses events. Validation requires the
 * review, its name and its review item id to be non-null.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class provides a task for creating a creative review
 */
public class CreateReviewTask extends TeamsTask<TeamsIdentifier> {

    private static final Log log = LogFactory.getLog(CreateReviewTask.class);
    /**
     * The caller's own review object: executeTask sets its id, so the caller also sees the new
     * identifier on it afterwards.
     */
    private CreativeReview _review;

    /**
     * Constructor for the CreateReviewTask object
     *
     * @param review  CreativeReview to be created
     */
    public CreateReviewTask(CreativeReview review) {
        _review = review;
    }

    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. CreateReviewTask");
        TeamsIdentifier result = null;
        // The identifier from the storage manager serves both as the task result and as the
        // review's new id.
        result = CreativeReviewStorageManager.getInstance().createReview(_review, session.getUserId(), request.getStorageContext());

        // After the review is created, set its identifier to the output identifier.
        _review.setId(result);

        TaskResult<TeamsIdentifier> r = new TaskResult<TeamsIdentifier>();
        r.setResultObject(result);

        //command for eventing
        if (!request.isEventSendingSuppressed()) {
            // Runs after setId, so the review handed to the event already holds its new
            // identifier.
            CreativeReviewEventUtil.sendCreateReviewEvent(_review, session);
        }

        log.trace("<<<ExecuteTask. CreateReviewTask");

        return r;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // validate the creativereview object
        super.assertParameterNotNull("review", _review);
        // These two checks call getters on _review, so they must stay after the review check.
        super.assertParameterNotNull("name", _review.getName());
        super.assertParameterNotNull("reviewItemId", _review.getReviewItemId());
    }
}
