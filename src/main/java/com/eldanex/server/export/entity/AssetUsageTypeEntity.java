/*
 * Persistent holder pairing a Long id with an AssetUsageType. The one-argument constructor copies
 * the id from the usage type. getEntityId always returns null.
 */
package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetUsageType;
import com.eldanex.server.common.entity.TeamsEntity;

public class AssetUsageTypeEntity implements TeamsEntity{
	
	private Long 		 id;
	private AssetUsageType usageType;
	
	public AssetUsageTypeEntity() {
	}
	
	/**
	 * usageType must be non-null here, since its id is read at once.
	 */
	public AssetUsageTypeEntity(AssetUsageType usageType) {
		this.usageType = usageType;
		this.id = usageType.getId();
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}

	/**
	 * @return the usageType
	 */
	public AssetUsageType getUsageType() {
		return usageType;
	}

	/**
	 * @param usageType the usageType to set
	 */
	public void setUsageType(AssetUsageType usageType) {
		this.usageType = usageType;
	}
	
}
