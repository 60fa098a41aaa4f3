/*
 * Persistent link between a video asset, whose identifier is also this entity's key, and the
 * identifier of the stored object that holds that asset's rollover content.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class VideoRolloverEntity implements TeamsEntity{

	

	private AssetIdentifier id;
	
	private TeamsIdentifier objectId;
	
	public AssetIdentifier getId() {
		return id;
	}

	public void setId(AssetIdentifier id) {
		this.id = id;
	}

	public TeamsIdentifier getObjectId() {
		return objectId;
	}

	public void setObjectId(TeamsIdentifier objectId) {
		this.objectId = objectId;
	}

	/**
	 * The entity key reported here is the asset id, not the object id.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return id;
	}
}
