/*
 * Records the asset sync status of a review job. Validation requires a job id and a status.
 * Execution then copies the job id, status and activity id into a ReviewJobAssetsSyncStatus, wraps
 * it in an entity and passes it to the storage manager's create-or-update call in the request's
 * storage context.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.AssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJobAssetsSyncStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetsSyncStatusEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*This task would be used to add or update a ReviewJobAssetsSyncStatus entry for a review job.
*/
public class AddOrUpdateAssetsSyncStatusTask extends TeamsTask<Void> {

    /** Log object. */
    private static final Log log = LogFactory.getLog(AddOrUpdateAssetsSyncStatusTask.class);

    protected TeamsIdentifier reviewJobId;
	protected AssetsSyncStatus assetsSyncStatus;
	/**
	 * Optional: validation does not check it, so a null activity id is set on the status object
	 * unchanged.
	 */
	protected Long activityId;


	public AddOrUpdateAssetsSyncStatusTask(TeamsIdentifier reviewJobId, AssetsSyncStatus assetsSyncStatus, Long activityId) {
		this.reviewJobId = reviewJobId;
		this.assetsSyncStatus = assetsSyncStatus;
		this.activityId = activityId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both checks run before executeTask, which relies on a non-null assetsSyncStatus when it
		// logs its name.
		super.assertParameterNotNull("reviewJobId", reviewJobId);
		super.assertParameterNotNull("assetsSyncStatus", assetsSyncStatus);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
        ReviewJobAssetsSyncStatus reviewJobAssetsSyncStatus = new ReviewJobAssetsSyncStatus ();
        reviewJobAssetsSyncStatus.setReviewJobId(reviewJobId);
        reviewJobAssetsSyncStatus.setAssetsSyncStatus(assetsSyncStatus);
        reviewJobAssetsSyncStatus.setActivityId(activityId);
        ReviewJobAssetsSyncStatusEntity reviewJobAssetsSyncStatusEntity = new ReviewJobAssetsSyncStatusEntity(reviewJobAssetsSyncStatus);
        ReviewJobStorageManager.getInstance().createOrUpdateReviewJobAssetsSyncStatus(reviewJobAssetsSyncStatusEntity, request.getStorageContext());

        // The enum's name() is safe to call here because validation has already rejected a null
        // status.
        log.debug("Added or updated asset sync status to " + assetsSyncStatus.name());

        log.trace("<<executeTask()");

		// The result carries no object, so callers learn the outcome only through success or a
		// thrown BaseTeamsException.
		return new TaskResult<Void>();
	}

}
