package com.eldanex.asset;

import java.io.Serializable;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.entity.TeamsIdentifier;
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
	private int totalNumberOfAssets;
	private List failedAssetids;

	public BulkEditRequest getBulkEditRequest()
	{
		return bulkEditRequest;
	}

	public void setBulkEditRequest(BulkEditRequest bulkEditRequest)
	{
		this.bulkEditRequest = bulkEditRequest;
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

	public int getTotalNumberOfAssets()
	{
		return totalNumberOfAssets;
	}

	public void setTotalNumberOfAssets(int totalNumberOfAssets)
	{
		this.totalNumberOfAssets = totalNumberOfAssets;
	}

	public List getFailedAssetids()
	{
		return failedAssetids;
	}

	public void setFailedAssetids(List failedAssetids)
	{
		this.failedAssetids = failedAssetids;
	}

	// TODO callers also use: method addFailedAssetIds(List<TeamsIdentifier>)
}
