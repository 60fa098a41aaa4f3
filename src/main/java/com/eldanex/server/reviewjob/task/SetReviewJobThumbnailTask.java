package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set the image used as the ReviewJob thumbnail
 */
public class SetReviewJobThumbnailTask extends TeamsTask {

	/**
	 * This mirrors the task-thumbnail class but has no membership check: any asset the active
	 * session can read may become the job thumbnail.
	 */
	private static final Log log = LogFactory.getLog(SetReviewJobThumbnailTask.class);

	//inputs:
	private TeamsIdentifier _reviewJobId = null;
	private ReviewJob _reviewJob = null;
	private AssetIdentifier _assetId = null;
	private TeamsIdentifier _originalId = null;

	/**
	 * Set review job thumbnail to specified asset version.
	 * 
	 * @param reviewJobId
	 * @param assetId an asset id identifying a specific version to be 
	 *   used to set the review job thumbnail.  
	 */
	public SetReviewJobThumbnailTask(TeamsIdentifier reviewJobId, AssetIdentifier assetId) {
		_reviewJobId = reviewJobId;
		_assetId = assetId;
	}

	/**
	 * Set review job thumbnail to specified asset version.
	 * 
	 * @param reviewJob
	 * @param assetId an asset id identifying a specific version to be 
	 *   used to set the review job thumbnail.  
	 */
	public SetReviewJobThumbnailTask(ReviewJob reviewJob, AssetIdentifier assetId) {
		_reviewJob = reviewJob;
		_assetId = assetId;
	}

	/**
	 * Set review job thumbnail to specified asset original.
	 * 
	 * @param reviewJob
	 * @param originalId the asset original id to be set as
	 *   the review job thumbnail.
	 */
	public SetReviewJobThumbnailTask(ReviewJob reviewJob, TeamsIdentifier originalId) {
		_reviewJob = reviewJob;
		_originalId = originalId;
	}

	@Override
	protected 
	TaskResult executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
	{

		log.trace(">>>executeTask");

		// A job object passed to the constructor is used as is and not reloaded, so its other
		// fields are written back by updateReviewJob.
		if(_reviewJob == null) _reviewJob = 
			ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());

		if (_reviewJob == null)
			throw new BaseTeamsException("message.error.reviewjob.not-found",
					"No Review Job found with id [" + _reviewJobId.asString() + "]");
		_reviewJobId = _reviewJob.getId();

		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, _reviewJob, session.getUserId());
		if (!isAdmin)
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);

		if (_assetId != null) { // get thumbnail original id from specified asset id

			SecuritySession activeSession = session;
			//use the job's proxy session to retrieve the asset if there is one
			SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(_reviewJob, request, session);
			if(proxySession != null) {
				activeSession = proxySession;
			}
			TaskResult<AssetEntity> assetResult = new RetrieveAssetTask(_assetId, true).execute(request, activeSession);
			AssetEntity assetEntity = assetResult.getResultObject();
			_originalId = assetEntity.getOriginalUoiId();
		}

		// update job thumbnail
		_reviewJob.setThumbnailOriginalId(_originalId);
		ReviewJobStorageManager.getInstance().updateReviewJob(_reviewJob, request.getStorageContext());

		log.trace("<<<executeTask");
		return new TaskResult();
	}

	@Override
	protected void  validateRequestAndParameters(TaskRequest request, SecuritySession session)
	throws BaseTeamsException 
	{
		// If both an asset id and an original id are set, the asset id wins in executeTask.
		if (_assetId == null && _originalId == null)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: asset id or original id must be non null");

		if (_reviewJobId == null && _reviewJob == null)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: review job object " + "or review job id must be non null");
	}
}
