package com.eldanex.dmts;

import com.eldanex.export.ExportAsset;

import java.io.Serializable;
import java.util.List;

/**
 * The DMTS answer about a job: its id, status and the result of each operation.
 */
public class TransformationJobResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String jobId;
	private String externalId;
	private TransformationStatus status;
	private List<TransformationResult> operationResults;
	private ExportAsset exportAsset;

	public TransformationJobResponse()
	{
	}

	public String getJobId()
	{
		return jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	public TransformationStatus getStatus()
	{
		return status;
	}

	public void setStatus(TransformationStatus status)
	{
		this.status = status;
	}

	public List<TransformationResult> getOperationResults()
	{
		return operationResults;
	}

	public void setOperationResults(List<TransformationResult> operationResults)
	{
		this.operationResults = operationResults;
	}

	/**
	 * @return the export asset the job was run for, when run during an export
	 */
	public ExportAsset getExportAsset()
	{
		return exportAsset;
	}

	public void setExportAsset(ExportAsset exportAsset)
	{
		this.exportAsset = exportAsset;
	}
}
