/*
 * Runs the shared part of a review-job state change and leaves the change itself to subclasses
 * through updateState. executeTask builds a ReviewJobStateChangeResult holding the job id, loads
 * the job and checks that the caller is its admin. A missing job or a non-admin caller is reported
 * as FAILURE with a reason inside the result object, not as an exception. Only when both checks
 * pass is updateState called with the loaded job; afterwards, any CloseReviewJobResult that a
 * subclass stored in _closeResult is copied into the result.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.CloseReviewJobResult;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates the state of a Review Job. Concrete subclasses actually perform the
 * state change based on the relevant rules.
 */
public abstract class UpdateReviewJobStateTask extends
        ReviewJobBaseTask<ReviewJobStateChangeResult>
{
    private static final Log log = LogFactory
            .getLog(UpdateReviewJobStateTask.class);

    protected TeamsIdentifier _reviewJobId;
    /**
     * Subclasses may set this during updateState. If they do not, it stays null and the result's
     * close result is set to null.
     */
    protected CloseReviewJobResult _closeResult = null;

    public UpdateReviewJobStateTask(TeamsIdentifier reviewJobId)
    {
        _reviewJobId = reviewJobId;
    }

    /**
     * @see com.eldanex.server.common.task.BaseTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult<ReviewJobStateChangeResult> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>executeTask");

        // The result object is wrapped in the TaskResult up front, so each early return below
        // hands back the same object with its failure fields filled in.
        ReviewJobStateChangeResult result = new ReviewJobStateChangeResult();
        result.setReviewJobId(_reviewJobId);
        TaskResult<ReviewJobStateChangeResult> taskResult = new TaskResult<ReviewJobStateChangeResult>();
        taskResult.setResultObject(result);

        ReviewJob reviewJob = ReviewJobStorageManager.getInstance()
                .retrieveReviewJobById(_reviewJobId, request.getStorageContext());

        if (reviewJob == null)
        {
            result.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_FOUND);
            result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }

        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob,
                session.getUserId());
        if (!isAdmin)
        {
            result.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
            result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }

        // Subclasses fill in the result with their own status. An exception thrown here propagates
        // out and skips the close-result copy below.
        updateState(reviewJob, result, request, session);

        result.setCloseReviewJobResult(_closeResult);
        
        log.trace("<<<executeTask");
        return taskResult;
    }

    /**
     * Update the actual state - to be implemented by subclasses.
     * 
     * @param reviewJob
     *            the review job to update - never null
     * @param result
     *            the resut object to populate
     * @param request
     *            the request
     * @param session
     *            the security session
     */
    protected abstract void updateState(ReviewJob reviewJob,
            ReviewJobStateChangeResult result, TaskRequest request,
            SecuritySession session) throws BaseTeamsException;

    /**
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Only the job id is required at this level.
        super.assertParameterNotNull("reviewJobId", _reviewJobId);
    }

}
