/*
 * Persistent record that links an asset to its deep zoom details and to the time they were last
 * accessed; the asset id serves as the record's identity.
 */
package com.weldero.server.deepzoom.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.deepzoom.DeepZoomInfo;

import java.util.Date;

public class DeepZoomInfoEntity implements TeamsEntity{

	private AssetIdentifier assetId;
	private DeepZoomInfo deepZoomInfo;
	private Date lastAccessedDate;
	
	public AssetIdentifier getAssetId() {
		return assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	public DeepZoomInfo getDeepZoomInfo() {
		return deepZoomInfo;
	}
	public void setDeepZoomInfo(DeepZoomInfo deepZoomInfo) {
		this.deepZoomInfo = deepZoomInfo;
	}
	public Date getLastAccessedDate() {
		return lastAccessedDate;
	}
	public void setLastAccessedDate(Date lastAccessedDate) {
		this.lastAccessedDate = lastAccessedDate;
	}
	/**
	 * Returning assetId makes the asset id the entity key, so each asset has at most one deep zoom
	 * record.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return assetId;
	}
	
}
