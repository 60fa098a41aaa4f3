/*
 * Serializable pairing of a task id with an asset id through plain accessors; getEntityId returns
 * null, so the pair is its only key.
 */
package com.weldero.server.job.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class TaskAssetEntity implements TeamsEntity, Serializable {

	private Long taskId;
	
	private AssetIdentifier assetId;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public TeamsIdentifier getEntityId() {
		return null;
	}

}
