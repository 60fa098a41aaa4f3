package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieving Assets given a set of asset ids.
 *
 */
public final class RetrieveAssetsTask extends
		TeamsTask<AssetEntity[]>
{
	private static final Log log = LogFactory
			.getLog(RetrieveAssetsTask.class);
	
	private AssetIdentifier[] _assetIds;
	
	/**
	 * Public constructor.  Purpose of this task is to load a given list of 
	 * assets based on either an array of asset ids or a list of asset ids.   
	 * 
	 * In either case the assets will be loaded in bulk.
	 * 
	 * @param assetIds an array of asset ids
	 */
	public RetrieveAssetsTask(AssetIdentifier[] assetIds)
	{
		setAssetIds(assetIds);
	}
	
	public RetrieveAssetsTask(List<AssetIdentifier> assetIds)
	{
		setAssetIds(assetIds);
	}
	
    public void setAssetIds(AssetIdentifier[] assetIds)
	{
		_assetIds = assetIds;
	}
	
	public void setAssetIds(List<AssetIdentifier> assetIds)
	{
		// The list is copied into an array so that result positions line up with id positions.
		setAssetIds(assetIds.toArray(new AssetIdentifier[assetIds.size()]));
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{
	}

	@Override
	protected TaskResult<AssetEntity[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log
				.debug(">>executeTask()");
		
		TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
        AssetEntity[] assets = AssetEntityStorageManager
	        .getInstance()
	        .retrieveAssetsById(request.getStorageContext(), _assetIds, session);

		fillResult(request, result, assets);

		log
				.debug("<<executeTask()");
		
		return result;
	}

	private void fillResult(
			TaskRequest request,
			TaskResult<AssetEntity[]> result,
			AssetEntity[] assets)
			throws BaseTeamsException
	{
		log
				.trace(">>fillResult()");
		
		// Create the result detail(s), if necessary, and determine if an
		// exception should be thrown...
		
		ArrayList failedAssetIdList = null;
		// First group the ids of the failed units...
		for (int i = 0; i < assets.length; i++)
		{
			if (assets[i] == null)
			{
				if (failedAssetIdList == null)
				{
					failedAssetIdList = new ArrayList();
				}				
				failedAssetIdList
						.add(_assetIds[i]);
			}
		} // end for-loop
		
		// If any assets failed to load, record partial or complete failure
		// in the result details...
		if (failedAssetIdList != null)
		{
			BulkAssetResult assetResult = new BulkAssetResult();
			// Some loaded gives code 1 and lists the successes too; none loaded gives code 2. With
			// 5 ids and 2 nulls, code 1 lists 3 successful and 2 failed ids.
			if (failedAssetIdList.size() < assets.length)
			{
				assetResult
						.setResultCode(1);
				ArrayList successList = new ArrayList();
				for (int i = 0; i < assets.length; i++)
				{
					if (assets[i] != null)
					{
						successList
								.add(_assetIds[i]);
					}
				}
				assetResult.setListOfSuccessfulAssetId(successList);
			}
			else
			{
				assetResult
						.setResultCode(2);
			}
			assetResult.setListOfFailedAssetId(failedAssetIdList);
			
			result
					.setResultDetails(assetResult);
		}
		
		result.setResultObject(assets);
		
		// Under ALL_OR_NOTHING any failure throws, even though the result object was already set;
		// in other modes the caller inspects the result details.
		if (result.isResultSuccessful() == false &&
				request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING) == true)
		{
			log
				.info(
					"One or more assets failed loading and the ALL_OR_NOTHING mode was specified - throwing exception.");

			BaseTeamsException e = new BaseTeamsException(
					"ComponentMsg131118",
					"Unable to retrieve one or more of the given assets");

			// When this branch runs, failedAssetIdList is not null, because a failed result only
			// comes from the details set above.
			e
					.setIdsOfFailedUnits((AssetIdentifier[]) failedAssetIdList
							.toArray(new AssetIdentifier[failedAssetIdList.size()]));
			e
					.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
			throw e;

		}
		
		log
				.trace("<<fillResult()");
		
	}

}
