package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetUsageDetails;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

/**
 * One row per exported asset and user, holding the usage details given at export time.
 */
public class AssetUsageDetailsEntity implements TeamsEntity {
	
	private Long 		  id;
	private String 		  assetId;
	private String 		  userId;
	private Date   		  usageTime;
	private AssetUsageDetails usageDetails;
	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Has no Teams identifier; rows are keyed by the numeric id alone.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}

	

	/**
	 * @return the assetId
	 */
	public String getAssetId() {
		return assetId;
	}

	/**
	 * @param assetId the assetId to set
	 */
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the usageTime
	 */
	public Date getUsageTime() {
		return usageTime;
	}

	/**
	 * @param usageTime the time to set
	 */
	public void setUsageTime(Date usageTime) {
		this.usageTime = usageTime;
	}

	/**
	 * @return the usageDetails
	 */
	public AssetUsageDetails getUsageDetails() {
		return usageDetails;
	}

	/**
	 * @param usageDetails the usageDetails to set
	 */
	public void setUsageDetails(AssetUsageDetails usageDetails) {
		this.usageDetails = usageDetails;
	}
}
