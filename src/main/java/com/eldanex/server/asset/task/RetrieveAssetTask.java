/*
 * Loads one asset by id through the storage manager and wraps it in a task result. When nothing
 * comes back, it logs the user and id. It then either throws, if the caller asked for that, or
 * returns a null result object with result code 2 in the result details.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieving a single Asset given an asset id.
 * 
 */
public final class RetrieveAssetTask extends
		TeamsTask<AssetEntity>
{
	private static final Log log = LogFactory
			.getLog(RetrieveAssetTask.class);

	private AssetIdentifier _assetId;
	/**
	 * Defaults to false, so the single-argument constructor reports a missing asset through the
	 * result code instead of an exception.
	 */
	private boolean _throwExceptionIfAssetNotFound = false;

	/**
	 * Public constructor.
	 * 
	 * @param assetId
	 *            a valid AssetId instance
	 */
	public RetrieveAssetTask(AssetIdentifier assetId)
	{
		setAssetId(assetId);
	}

	/**
	 * Public constructor.
	 * 
	 * @param assetId
	 *            a valid AssetId instance
	 * @param throwExceptionIfAssetNotFound
	 *            whether to throw an exception if the asset cannot be loaded
	 */
	public RetrieveAssetTask(AssetIdentifier assetId,
			boolean throwExceptionIfAssetNotFound)
	{
		setAssetId(assetId);
		setThrowExceptionIfAssetNotFound(throwExceptionIfAssetNotFound);
	}

	@Override
	protected TaskResult<AssetEntity> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>executeTask()");
		TaskResult<AssetEntity> result = new TaskResult<AssetEntity>();

		AssetEntity asset = AssetEntityStorageManager.getInstance()
				.retrieveAssetById(request.getStorageContext(), _assetId,
						session);
		// A null asset is the only failure signal checked here.
		if (asset == null)
		{
			if (log.isInfoEnabled())
			{
				log
						.info("User " + session.getUserId()
								+ " was unable to retrieve asset " + _assetId);
			}

			if (_throwExceptionIfAssetNotFound)
			{
				BaseTeamsException bte = new BaseTeamsException(
						"ComponentMsg131126",
						"Unable to load asset with id " + _assetId);
				// The exception carries the missing id as its failed units, so callers can tell
				// which asset could not be loaded.
				bte.setIdsOfFailedUnits(_assetId.asAssetIdArray());
				throw bte;
			}

			// Code 2 is the same value RetrieveAssetsTask sets when every requested id fails; the
			// null asset is still stored as the result object below.
			result.getResultDetails().setResultCode(2);
		}
		result.setResultObject(asset);

		log.debug("<<executeTask()");
		return result;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		_assetId = assetId;
	}

	public void setThrowExceptionIfAssetNotFound(
			boolean throwExceptionIfAssetNotFound)
	{
		_throwExceptionIfAssetNotFound = throwExceptionIfAssetNotFound;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session)
	{
	}

}
