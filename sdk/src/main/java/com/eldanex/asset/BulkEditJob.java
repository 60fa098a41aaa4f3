/*
 * Serializable state of one bulk edit job: the request it carries out, the job id, the batch
 * number and batch total, the asset total, a working directory, a processing result and the ids of
 * assets that failed. Each field is stored and returned through plain getters and setters exactly
 * as given. addFailedAssetIds is the only method with logic, merging new failures into the list
 * without duplicates.
 */
package com.eldanex.asset;

import java.io.Serializable;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.entity.TeamsIdentifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The bulk edit job of com.eldanex.asset (the members its callers use).
 */
public class BulkEditJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private BulkEditRequest bulkEditRequest;
	private Long jobId;
	private int batchNumber;
	private String workingDirectory;
	private BulkProcessingResult<List<TeamsIdentifier>> result;
	private int totalBatches;
	private Integer totalNumberOfAssets;
	/**
	 * Starts empty so failures can be added at once, but setFailedAssetids may replace it with the
	 * caller's own list, which later adds then change, or with null.
	 */
	private List<TeamsIdentifier> failedAssetids = new ArrayList<TeamsIdentifier>();
	private String processName;

	public BulkEditRequest getBulkEditRequest()
	{
		return bulkEditRequest;
	}

	public void setBulkEditRequest(BulkEditRequest bulkEditRequest)
	{
		this.bulkEditRequest = bulkEditRequest;
	}

	/**
	 * Name of the business process that runs this bulk edit (blank: the configured default).
	 */
	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	public Long getJobId()
	{
		return jobId;
	}

	public void setJobId(Long jobId)
	{
		this.jobId = jobId;
	}

	public int getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public String getWorkingDirectory()
	{
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	public BulkProcessingResult<List<TeamsIdentifier>> getResult()
	{
		return result;
	}

	public void setResult(BulkProcessingResult<List<TeamsIdentifier>> result)
	{
		this.result = result;
	}

	public int getTotalBatches()
	{
		return totalBatches;
	}

	public void setTotalBatches(int totalBatches)
	{
		this.totalBatches = totalBatches;
	}

	public Integer getTotalNumberOfAssets()
	{
		return totalNumberOfAssets;
	}

	public void setTotalNumberOfAssets(Integer totalNumberOfAssets)
	{
		this.totalNumberOfAssets = totalNumberOfAssets;
	}

	public List<TeamsIdentifier> getFailedAssetids()
	{
		return failedAssetids;
	}

	public void setFailedAssetids(List<TeamsIdentifier> failedAssetids)
	{
		this.failedAssetids = failedAssetids;
	}

	/**
	 * Adds the given failed asset ids, those not yet in the job's list.
	 */
	public void addFailedAssetIds(List<? extends TeamsIdentifier> assetIds)
	{
		// A null argument adds nothing.
		if (assetIds == null)
		{
			return;
		}
		// Rebuilds the list when a setter left it null, so the merge below never calls a method on
		// null.
		if (failedAssetids == null)
		{
			failedAssetids = new ArrayList<TeamsIdentifier>();
		}
		// Each id is checked against the list as it grows, so repeats within the argument also
		// collapse: [A] merged with [A, B, B] gives [A, B]. Matching uses TeamsIdentifier.equals,
		// and the loop walks a copy of the argument.
		for (TeamsIdentifier id : new ArrayList<TeamsIdentifier>(assetIds))
		{
			if (!failedAssetids.contains(id))
			{
				failedAssetids.add(id);
			}
		}
	}
}
