package com.eldanex.search;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * Limits a search to the contents of one container (folder), as the restriction type says.
 */
public class SearchContainerFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private AssetIdentifier assetId;
	private String restrictionType;

	/** Returns the id. */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	/** Returns the assetId. */
	public AssetIdentifier getAssetId() {
		return assetId;
	}

	/** Sets the assetId. */
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	/** Returns the restrictionType. */
	public String getRestrictionType() {
		return restrictionType;
	}

	/** Sets the restrictionType. */
	public void setRestrictionType(String restrictionType) {
		this.restrictionType = restrictionType;
	}

public SearchContainerFilter() {
}

/** A filter on the given container. */
public SearchContainerFilter(AssetIdentifier assetId, String restrictionType) {
	this.assetId = assetId;
	this.restrictionType = restrictionType;
}
}
