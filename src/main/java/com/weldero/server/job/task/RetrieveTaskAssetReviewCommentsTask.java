/*
 * Returns the review comments stored for one asset within the job that a given task belongs to.
 * The task id is first turned into its job id, and comments are then fetched by job id and asset
 * id, not by task id.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.server.job.entity.AssetReviewCommentEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTaskAssetReviewCommentsTask extends TeamsTask<List<AssetReviewComment>>
{
	private static final Log log = LogFactory.getLog(RetrieveTaskAssetReviewCommentsTask.class);
	private Long taskId;
	private AssetIdentifier assetId;

	public RetrieveTaskAssetReviewCommentsTask(Long taskId, AssetIdentifier assetId)
	{
		this.taskId = taskId;
		this.assetId = assetId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("taskId", taskId);
		super.assertParameterNotNull("assetId", assetId);		
	}

	@Override
	protected TaskResult<List<AssetReviewComment>> executeTask(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
	
		// Get Job ID of this task.
		Long jobId = TaskStorageManager.getInstance().getJobIdByTaskId(taskId, taskRequest.getStorageContext());
		
		log.debug("Retrieving asset review comments. Job id - " + jobId + " and Asset id - " + assetId.asString());
		
		List<AssetReviewCommentEntity> assetReviewCommentEntities = TaskStorageManager.getInstance()
				.retrieveAssetReviewComments(jobId, assetId, taskRequest.getStorageContext());
		
		// This stays null when storage returns null, so callers may receive either null or an
		// empty list.
		List<AssetReviewComment> assetReviewComments = null;
		
		if ((assetReviewCommentEntities != null))
		{
			assetReviewComments = new ArrayList<AssetReviewComment>();
			
			for (AssetReviewCommentEntity taskAssetReviewCommentEntity : assetReviewCommentEntities)
			{
				// Each entity is unwrapped to its comment object. The comments keep storage order,
				// and none are filtered out.
				assetReviewComments.add(taskAssetReviewCommentEntity.getAssetReviewComment());
			}
		}
		
		TaskResult<List<AssetReviewComment>> taskResult = new TaskResult<List<AssetReviewComment>>();
		taskResult.setResultObject(assetReviewComments);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
