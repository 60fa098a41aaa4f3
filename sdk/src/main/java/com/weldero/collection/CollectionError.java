/*
 * Serializable record of one failure, with an asset id, a collection id and a list of
 * CollectionConstants.ERROR reasons. CollectionOperationResult sets only the asset id for an asset
 * failure and only the collection id for a collection failure, and it appends reasons through
 * getReasons.
 */
package com.weldero.collection;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Why one asset (or, with no asset id, one collection) failed in a collection operation.
 */
public class CollectionError implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private TeamsIdentifier collectionId;
	/**
	 * reasons starts as an empty ArrayList, so getReasons().add works right after construction
	 * unless setReasons has replaced the list.
	 */
	private List<CollectionConstants.ERROR> reasons = new ArrayList<CollectionConstants.ERROR>();

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public TeamsIdentifier getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}

	public List<CollectionConstants.ERROR> getReasons() {
		return reasons;
	}

	public void setReasons(List<CollectionConstants.ERROR> reasons) {
		this.reasons = reasons;
	}
}
