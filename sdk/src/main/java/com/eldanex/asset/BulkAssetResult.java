package com.eldanex.asset;

import java.util.List;
import java.util.Map;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * The result of a bulk operation on assets: the asset ids that succeeded and failed (these are
 * the result's successful and failed objects) and the exception of each failed asset.
 */
public class BulkAssetResult extends BulkProcessingResult
{
	private static final long serialVersionUID = 1L;

	public BulkAssetResult()
	{
		super();
	}

	public BulkAssetResult(int resultCode)
	{
		super();
		setResultCode(resultCode);
	}

	/**
	 * The ids of the assets that failed (the failed objects; add to it to record a failure).
	 */
	public List<AssetIdentifier> getListOfFailedAssetId()
	{
		return getFailedObjects();
	}

	public void setListOfFailedAssetId(List<AssetIdentifier> failedAssetIds)
	{
		setFailedObjects(failedAssetIds);
	}

	/**
	 * The ids of the assets that succeeded (the successful objects).
	 */
	public List<AssetIdentifier> getListOfSuccessfulAssetId()
	{
		return getSuccessfulObjects();
	}

	public void setListOfSuccessfulAssetId(List<AssetIdentifier> successfulAssetIds)
	{
		setSuccessfulObjects(successfulAssetIds);
	}

	/**
	 * The exception of each failed asset, by asset id (the failed object to exception map).
	 */
	public Map<AssetIdentifier, Exception> getAssetIdToExceptionMap()
	{
		return getFailedObjectToExceptionMap();
	}

	/**
	 * Records an asset that failed, with why.
	 */
	public void addFailedAsset(AssetIdentifier assetId, BaseTeamsException exception)
	{
		getListOfFailedAssetId().add(assetId);
		getAssetIdToExceptionMap().put(assetId, exception);
	}

	/**
	 * Records an asset that succeeded.
	 */
	public void addSuccessfulAsset(AssetIdentifier assetId)
	{
		getListOfSuccessfulAssetId().add(assetId);
	}

	/**
	 * The exception recorded for a failed asset (null when it did not fail).
	 */
	public Exception getExceptionForAssetId(AssetIdentifier assetId)
	{
		return getAssetIdToExceptionMap().get(assetId);
	}
}
