/*
 * Carries one staging record as a serializable bean: an asset identifier, an action string, a
 * timestamp and an integer model id, with a no-argument constructor and plain getters and setters
 * for each.
 */
package com.eldanex.server.metadata.inherited.entity;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Date;

public class IndexStagingEntity implements Serializable {
	private TeamsIdentifier assetId;
	private String action;
	private java.util.Date date;
	private Integer modelId;

	public IndexStagingEntity() {
	}

	/**
	 * Wraps the given asset id string in a TeamsIdentifier and keeps the supplied date exactly as
	 * passed.
	 */
	public IndexStagingEntity(String action, String assetId, java.util.Date date, Integer modelid) {
		this.action = action;
		this.assetId = new TeamsIdentifier(assetId);
		this.date = date;
		this.modelId = modelid;
	}

	/**
	 * Same as the four-argument form, but stamps the record with the current time at construction.
	 */
	public IndexStagingEntity(String action, String assetId, Integer modelid) {
		this.action = action;
		this.assetId = new TeamsIdentifier(assetId);
		this.date = new Date();
		this.modelId = modelid;
	}

	public TeamsIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(TeamsIdentifier assetId) {
		this.assetId = assetId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	public Integer getModelId() {
		return modelId;
	}

	public void setModelId(Integer modelid) {
		this.modelId = modelid;
	}

}
