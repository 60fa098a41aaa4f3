/*
 * Returns the stored assets sync status for one review job. The job is loaded first and then must
 * pass a chain of checks: it exists, its getHightailReviews flag is true, its status is not draft,
 * and the caller is one of its admins. Only then is the sync status read by the job's id.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task retrieves {@link ReviewJobAssetsSyncStatus} info for given Review Job
 */
public class RetrieveHightailOtmmAssetsSyncStatusTask extends TeamsTask<ReviewJobAssetsSyncStatus> {
    private static final Log log = LogFactory.getLog(RetrieveHightailSyncStateTask.class);
    /**
     * Job whose sync status is wanted; must be non-null, as validateRequestAndParameters checks.
     */
    protected TeamsIdentifier _reviewJobId;
    
    public RetrieveHightailOtmmAssetsSyncStatusTask(TeamsIdentifier reviewJobId) {
        _reviewJobId = reviewJobId;
    }

    @Override
    protected TaskResult<ReviewJobAssetsSyncStatus> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        TaskResult<ReviewJobAssetsSyncStatus> result = new TaskResult<ReviewJobAssetsSyncStatus>();
        ReviewJobAssetsSyncStatus syncStatus = null;
        ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
        // Must run before the next line, since a null job would fail when its id is read.
        performAdditionalValidations(reviewJob, request, session);
        // The status is fetched with the id of the loaded job, after all checks have passed.
        syncStatus = ReviewJobStorageManager.getInstance().getReviewJobAssetsSyncStatus(reviewJob.getId(),
                request.getStorageContext());
        log.trace("<<executeTask()");
        result.setResultObject(syncStatus);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("reviewJobId", _reviewJobId);
    }
    
    private void performAdditionalValidations(ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException{
        // The null check comes first so the later getters cannot be called on a missing job.
        if (reviewJob == null) {
            throw new BaseTeamsException("message.error.reviewjob.not-found",
                    "No Review Job found with id [" + _reviewJobId.asString() + "]");
        }
        if (!reviewJob.getHightailReviews()){
            throw new BaseTeamsException("message.error.reviewjob.invalid-for-style",
                    "Only supported for Hightail Review Jobs");
        }
        // Draft jobs are rejected by comparing the status id with STATUS_DRAFT.
        if (ReviewJobConstants.STATUS_DRAFT.equals(reviewJob.getStatus().getId())){
            throw new BaseTeamsException("message.error.reviewjob.not-active",
                    "Not supported for Review Jobs in DRAFT status");
        }
        // The admin check comes last and uses the loaded job object.
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob , session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
        }
    }

}
