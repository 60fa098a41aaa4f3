/*
 * Stores a link between one collection and one asset. Its identity is only the pair of
 * identifiers, and equals and hashCode compare that pair, so two instances naming the same
 * collection and asset count as one.
 */
package com.weldero.server.collection.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class CollectionAssetEntity implements TeamsEntity, Serializable {

    private TeamsIdentifier _collectionId;
	private AssetIdentifier _assetId;
	
	
	public void setCollectionId(TeamsIdentifier collectionId) {
		_collectionId = collectionId;
	}
	
	public TeamsIdentifier getCollectionId() {
		return _collectionId;
	}
	
	public void setAssetId(AssetIdentifier assetId) {
		_assetId = assetId;
	}
	
	public AssetIdentifier getAssetId() {
		return _assetId;
	}
	
	/**
	 * Offers no single entity id and returns null, so the collection id and asset id pair is the
	 * only identity this class carries.
	 */
	public TeamsIdentifier getEntityId() {
		return null;
	}
	
	public boolean equals(Object object) {
		
		boolean result = false;
		
		// Comparing getClass exactly means an instance of a subclass never equals an instance of
		// this class.
		if ((object==null) || (object.getClass() != this.getClass()))
			result = false;
		else {
			CollectionAssetEntity collectionAssettentity = (CollectionAssetEntity)object;
			// two Collection Assets are the same if they reference the same Asset and Collection
			if ((this._assetId !=null) && (this._assetId.equals(collectionAssettentity.getAssetId()))
					&& (this._collectionId !=null) && (this._collectionId.equals(collectionAssettentity.getCollectionId()))) {
				// Both own ids must be non-null, so an entity with either id unset equals nothing,
				// not even itself.
				result = true;
			}
		}

		return result;
	}
	
	 public int hashCode() 
	    {
	        // Null ids hash as 0, so an entity with neither id set hashes to 31 * (31 * 1 + 0) + 0
	        // = 961.
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((_collectionId == null) ? 0 : _collectionId.hashCode());
	        result = prime * result + ((_assetId == null) ? 0 : _assetId.hashCode());
	        return result;
	    }
}
