package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set the image used as the review job task thumbnail
 */
public class SetReviewJobTaskThumbnailTask extends TeamsTask { 

	/**
	 * The task is given either by id or by an object, and the thumbnail either by asset version or
	 * directly by original id.
	 */
	private static final Log log = LogFactory.getLog(SetReviewJobTaskThumbnailTask.class);

	//inputs:
	private TeamsIdentifier _reviewTaskId = null;
	private ReviewJobTask _reviewTask = null;
	private AssetIdentifier _assetId = null;
	private TeamsIdentifier _originalId = null;

	/**
	 * Set review job task thumbnail to specified asset version.
	 * Asset must be assigned to the review job task.
	 * 
	 * @param taskId
	 * @param assetId an asset id identifying a specific version to be 
	 *   used to set the review job task thumbnail.  
	 */
	public SetReviewJobTaskThumbnailTask(TeamsIdentifier taskId, AssetIdentifier assetId) {
		_reviewTaskId = taskId;
		_assetId = assetId;
	}

	/**
	 * Set review job task thumbnail to specified asset version.
	 * Asset must be assigned to the review job task.
	 * 
	 * @param reviewTask
	 * @param assetId an asset id identifying a specific version to be 
	 *   used to set the review job task thumbnail.  
	 */
	public SetReviewJobTaskThumbnailTask(ReviewJobTask reviewTask, AssetIdentifier assetId) {
		_reviewTask = reviewTask;
		_assetId = assetId;
	}

	/**
	 * Set review job task thumbnail to specified asset original.
	 * 
	 * @param reviewTask
	 * @param originalId the asset original id to be set as
	 *   the review job task thumbnail.
	 */
	public SetReviewJobTaskThumbnailTask(ReviewJobTask reviewTask, TeamsIdentifier originalId) {
		_reviewTask = reviewTask;
		_originalId = originalId;
	}

	@Override
	protected 
	TaskResult executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
	{

		log.trace(">>>executeTask");

		// An object passed to the constructor wins; the id is used only to load the task when no
		// object was given.
		if(_reviewTask == null) _reviewTask = 
			ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_reviewTaskId, session, request.getStorageContext());

		if (_reviewTask == null)
			throw new BaseTeamsException("message.error.reviewjob.not-found", 
					"No Review Job Task found with id [" + _reviewTaskId.asString() + "]");
		// The id is taken from the object again so the membership check and the messages use the
		// real task id in both cases.
		_reviewTaskId = _reviewTask.getId();

		// Admin rights are checked against the job the task belongs to, not the task itself.
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, 
				_reviewTask.getReviewJobId(), session.getUserId());
		if (!isAdmin)
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);

		// When an original id is given directly, no membership check is done and that id is stored
		// as it is.
		if (_assetId != null) { // get thumbnail original id from specified asset id

			// The job's proxy session, when there is one, is used to read the asset, so an admin
			// can pick an asset they may not see directly.
			SecuritySession activeSession = session;
			//use the job's proxy session to retrieve the asset if there is one
			SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(_reviewTask.getReviewJobId(), request, session);
			if(proxySession != null) {
				activeSession = proxySession;
			}

			TaskResult<AssetEntity> assetResult = new RetrieveAssetTask(_assetId, true).execute(request, activeSession);
			AssetEntity assetEntity = assetResult.getResultObject();
			// The chosen asset version is reduced to its original id; that original id is what
			// gets stored.
			_originalId = assetEntity.getOriginalUoiId();

			// this asset must be assigned to the task being edited.
			List<TeamsIdentifier> taskAssetIds = 
				ReviewJobStorageManager.getInstance().retrieveAssetOriginalIdsForTask(_reviewTaskId, request.getStorageContext());
			// A null list from storage skips the membership check; only a non-null list that lacks
			// the original id is rejected.
			if (taskAssetIds != null && !taskAssetIds.contains(_originalId))
				throw new BaseTeamsException("message.error.reviewjob.asset.not-found",
						"Specified thumbnail is not member of Review Job Task with id ["
						+ _reviewTaskId.asString() + "]");
		}

		// update task thumbnail
		_reviewTask.setThumbnailOriginalId(_originalId);
		ReviewJobStorageManager.getInstance().updateReviewJobTask(_reviewTask, request.getStorageContext());

		log.trace("<<<executeTask");
		return new TaskResult();
	}

	@Override
	protected void  validateRequestAndParameters(TaskRequest request, SecuritySession session)
	throws BaseTeamsException 
	{
		// At least one thumbnail source is needed; if both are given, the asset id wins in
		// executeTask.
		if (_assetId == null && _originalId == null)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: asset id or original id must be non null");

		if (_reviewTaskId == null && _reviewTask == null)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: review job task object " + "or review job task id must be non null");
	}
}
