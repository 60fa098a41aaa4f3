package com.weldero.server.asset.color.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.asset.color.AssetColorInfo;

import java.io.Serializable;

/**
 * Entity class to store asset colors and color profile to which these are
 * related.
 *
 */
public class AssetColorInfoEntity implements TeamsEntity, Serializable {

	private AssetIdentifier assetId;

	/**
	 * Copied from AssetColorInfo.getColorId() when saving, so a stored entity holds the colour id
	 * twice.
	 */
	private String colorId;

	private AssetColorInfo assetColorInfo;

	/**
	 * @return the assetId
	 */
	public AssetIdentifier getAssetId() {
		return assetId;
	}

	/**
	 * @param assetId
	 *            the assetId to set
	 */
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	/**
	 * @return the colorId
	 */
	public String getColorId() {
		return colorId;
	}

	/**
	 * @param colorId
	 *            the colorId to set
	 */
	public void setColorId(String colorId) {
		this.colorId = colorId;
	}

	/**
	 * @return the assetColorInfo
	 */
	public AssetColorInfo getAssetColorInfo() {
		return assetColorInfo;
	}

	/**
	 * @param assetColorInfo
	 *            the assetColorInfo to set
	 */
	public void setAssetColorInfo(AssetColorInfo assetColorInfo) {
		this.assetColorInfo = assetColorInfo;
	}

	/**
	 * The entity id is the asset id, not the colour id, so every colour row of one asset reports
	 * the same entity id.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return this.assetId;
	}

}
