/*
 * Serializable bean mirroring one stored transformation job: the job instance id, the asset and
 * DMTS job ids, a status and completion time, and three text fields holding the serialized job
 * data, request and response. It does not parse those texts; a caller converts them to and from
 * their objects, for example the job data to and from a TransformationJobData. Every field is set
 * only through its setter.
 */
package com.eldanex.transformer;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the transformation job table: the DMTS job, its asset, status and the serialized (JSON) request, response and job data.
 */
public class TransformationJobDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long, unlike otmmJobId, so it is 0 rather than null before it is set.
	 */
	private long jobInstanceId;
	private String assetId;
	private String dmtsJobId;
	/**
	 * Free text; no set of status values is enforced here.
	 */
	private String status;
	/**
	 * java.util.Date is mutable and is stored as given, so later changes to the passed Date show
	 * through the getter.
	 */
	private Date completeTime;
	private String transformationJobData;
	private String transformationRequest;
	private String transformationResponse;
	private Long otmmJobId;
	/**
	 * Held as a String, so any value may be stored, not only a TRANSFORMER_TYPE string value.
	 */
	private String transformationType;

	public TransformationJobDetails()
	{
	}

	public long getJobInstanceId()
	{
		return jobInstanceId;
	}

	public void setJobInstanceId(long jobInstanceId)
	{
		this.jobInstanceId = jobInstanceId;
	}

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

	public String getDmtsJobId()
	{
		return dmtsJobId;
	}

	public void setDmtsJobId(String dmtsJobId)
	{
		this.dmtsJobId = dmtsJobId;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Date getCompleteTime()
	{
		return completeTime;
	}

	public void setCompleteTime(Date completeTime)
	{
		this.completeTime = completeTime;
	}

	public String getTransformationJobData()
	{
		return transformationJobData;
	}

	public void setTransformationJobData(String transformationJobData)
	{
		this.transformationJobData = transformationJobData;
	}

	public String getTransformationRequest()
	{
		return transformationRequest;
	}

	public void setTransformationRequest(String transformationRequest)
	{
		this.transformationRequest = transformationRequest;
	}

	public String getTransformationResponse()
	{
		return transformationResponse;
	}

	public void setTransformationResponse(String transformationResponse)
	{
		this.transformationResponse = transformationResponse;
	}

	/**
	 * @return the job (of the job framework) the transformation runs for
	 */
	public Long getOtmmJobId()
	{
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId)
	{
		this.otmmJobId = otmmJobId;
	}

	/**
	 * @return the kind of transformer that runs the job (see TransformerConstants.TRANSFORMER_TYPE)
	 */
	public String getTransformationType()
	{
		return transformationType;
	}

	public void setTransformationType(String transformationType)
	{
		this.transformationType = transformationType;
	}
}
