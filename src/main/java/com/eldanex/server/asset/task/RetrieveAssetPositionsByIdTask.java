package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieving asset positions in a given result set based on asset id.
 * 
 */
public class RetrieveAssetPositionsByIdTask extends
		TeamsTask<List<Integer>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveAssetPositionsByIdTask.class);
	/**
	 * Result set and ids are fixed at construction; the task keeps the caller's list rather than a
	 * copy.
	 */
	private int _resultSetId;
	private List<AssetIdentifier> _assetIdList;

	/**
	 * Public constructor.
	 * 
	 * @param resultSetId
	 *            the id of the result set to look in
	 * @param assetIdList
	 *            the ids of the assets whose positions are wanted
	 */
	public RetrieveAssetPositionsByIdTask(int resultSetId,
			List<AssetIdentifier> assetIdList)
	{
		_resultSetId = resultSetId;
		_assetIdList = assetIdList;
	}

	@Override
	protected TaskResult<List<Integer>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>executeTask()");
		TaskResult<List<Integer>> result = new TaskResult<List<Integer>>();
		// The position list comes back from the storage manager unchanged; an empty or null id
		// list is passed through as is.
		List<Integer> positionList = AssetEntityStorageManager.getInstance()
				.retrieveAssetPositionsById(_resultSetId, _assetIdList,
						request.getStorageContext());
		result.setResultObject(positionList);

		log.debug("<<executeTask()");
		return result;
	}

	/**
	 * No checks are made here, so a null id list reaches the storage manager at execution time.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session)
	{
	}

}
