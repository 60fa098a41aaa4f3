package com.weldero.collection;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * CollectionError value type of the collection area, carried between the server and its clients.
 */
public class CollectionError implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private List<CollectionConstants.ERROR> reasons;

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public List<CollectionConstants.ERROR> getReasons() {
		return reasons;
	}

	public void setReasons(List<CollectionConstants.ERROR> reasons) {
		this.reasons = reasons;
	}


}
