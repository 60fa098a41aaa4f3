/*
 * Fetches the review comments left on one asset within one review job and hands them back as the
 * task result. The constructor only stores the job, asset, user and task filters and the sort
 * field and direction. executeTask passes all six values in a single storage-manager call and does
 * no filtering or sorting itself. validateRequestAndParameters requires just the job and asset
 * identifiers, so the filters and the sort settings may be null.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetReviewCommentListTask extends TeamsTask<List<ReviewJobAssetReviewComment>> {

	private static final Log log = LogFactory.getLog(RetrieveAssetReviewCommentListTask.class);

	private TeamsIdentifier _reviewJobId;
	/**
	 * Filled from the constructor's userId argument and sent to storage as a filter on whose
	 * comments are returned, not as the caller's identity.
	 */
	private UserIdentifier _userIdFilter;
	private AssetIdentifier _assetId;
	private String _sortField;
	/**
	 * Boxed, so it can be null when no direction is given; it is forwarded unchanged and never
	 * unboxed here.
	 */
	private Boolean _sortAscending;
	private TeamsIdentifier _taskIdFilter;

	public RetrieveAssetReviewCommentListTask(TeamsIdentifier reviewJobId, AssetIdentifier assetId, 
			UserIdentifier userId, TeamsIdentifier taskIdFilter, String sortField, Boolean sortAscending) {

		this._reviewJobId = reviewJobId;
		this._assetId = assetId;
		this._userIdFilter = userId;
		this._taskIdFilter = taskIdFilter;
		this._sortField = sortField;
		this._sortAscending = sortAscending;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<ReviewJobAssetReviewComment>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		TaskResult<List<ReviewJobAssetReviewComment>> result = new TaskResult<List<ReviewJobAssetReviewComment>>();
		
		// The storage method takes the task filter before the user filter, the reverse of the
		// constructor's parameter order, so keep these two positions matched when editing either
		// signature. Whatever list storage returns, including null or empty, becomes the result
		// object as is.
		List<ReviewJobAssetReviewComment> commentList = ReviewJobStorageManager.getInstance().retrieveAssetReviewCommentsSorted(_reviewJobId, _assetId, _taskIdFilter, _userIdFilter, 
				_sortField, _sortAscending, request.getStorageContext());
		
		result.setResultObject(commentList);
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
		// Only these two identifiers are checked; a missing user, task, sort field or direction is
		// left for the storage query to treat as absent.
		super.assertParameterNotNull("Asset ID", _assetId);
		super.assertParameterNotNull("Review Job ID", _reviewJobId);
		
	}
}
