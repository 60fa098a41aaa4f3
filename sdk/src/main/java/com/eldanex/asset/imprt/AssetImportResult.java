/*
 * Holds the outcome of an asset import: a numeric result code, a jobFailed flag, one aggregate
 * exception, the successful asset ids both as a list and as a map keyed by String, and the import
 * job id. Every field is a plain property. Nothing here keeps the list and map in step or derives
 * the flag from the code.
 */
package com.eldanex.asset.imprt;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import java.util.List;
import java.util.Map;

/**
 * The asset import result of com.eldanex.asset.imprt (the members its callers use).
 */
public class AssetImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private BaseTeamsException aggregateException;
	/**
	 * resultCode reads 0 and jobFailed reads false until set, and the exception and both
	 * collections read null.
	 */
	private int resultCode;
	/**
	 * The map pairs a String key with an AssetIdentifier, while successfulObjects holds ids alone.
	 */
	private Map<String,AssetIdentifier> successfulAssetIdMap;
	private boolean jobFailed;
	private List<AssetIdentifier> successfulObjects;
	/**
	 * Uses the same TeamsNumberIdentifier type as ImportJob's importJobId and ImportJobStatus's
	 * jobId.
	 */
	private TeamsNumberIdentifier importJobId;

	public BaseTeamsException getAggregateException()
	{
		return aggregateException;
	}

	public void setAggregateException(BaseTeamsException aggregateException)
	{
		this.aggregateException = aggregateException;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public Map<String,AssetIdentifier> getSuccessfulAssetIdMap()
	{
		return successfulAssetIdMap;
	}

	public void setSuccessfulAssetIdMap(Map<String,AssetIdentifier> successfulAssetIdMap)
	{
		this.successfulAssetIdMap = successfulAssetIdMap;
	}

	public boolean isJobFailed()
	{
		return jobFailed;
	}

	public void setJobFailed(boolean jobFailed)
	{
		this.jobFailed = jobFailed;
	}

	public List<AssetIdentifier> getSuccessfulObjects()
	{
		return successfulObjects;
	}

	public void setSuccessfulObjects(List<AssetIdentifier> successfulObjects)
	{
		this.successfulObjects = successfulObjects;
	}

	public TeamsNumberIdentifier getImportJobId()
	{
		return importJobId;
	}

	public void setImportJobId(TeamsNumberIdentifier importJobId)
	{
		this.importJobId = importJobId;
	}

}
