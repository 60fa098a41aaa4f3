package com.weldero.server.job.entity;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;

/**
 * Persistent JobAssetsEntity record of the job.entity area, with the members the storage code uses.
 */
public class JobAssetsEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long jobId;
	private AssetIdentifier assetId;

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}


}
