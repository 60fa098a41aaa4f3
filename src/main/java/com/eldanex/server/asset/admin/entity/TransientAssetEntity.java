/*
 * Persistent row for one transient asset: a TransientAssetId key that pairs the collection id with
 * the asset id, plus the expiration date. AssetAdminStorageManager saves it through Hibernate.
 * getTransientAsset and setTransientAsset convert between this entity and the TransientAsset value
 * type using the same two fields.
 */
package com.eldanex.server.asset.admin.entity;

import com.eldanex.asset.admin.TransientAsset;
import com.eldanex.asset.admin.TransientAssetId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

public class TransientAssetEntity implements TeamsEntity
{
	TransientAssetId transientAssetId = null;
	Date expirationDate = null;
	
	/**
	 * Hibernate creates entities it loads through this no-argument constructor and then fills them
	 * using the setters.
	 */
	public TransientAssetEntity()
	{
	}
	
	public TransientAssetEntity(
			TransientAssetId transientAssetId, 
			Date expirationDate
		)
	{
		this.transientAssetId = transientAssetId;
		this.expirationDate = expirationDate;
	}
	
	public TransientAssetId getTransientAssetId()
	{
		return transientAssetId;
	}
	
	public void setTransientAssetId(TransientAssetId transientAssetId)
	{
		this.transientAssetId = transientAssetId;
	}
	
	public Date getExpirationDate()
	{
		return expirationDate;
	}
	
	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}


	
	public TransientAsset getTransientAsset()
	{
		// Each call builds a new TransientAsset from the current fields.
		return new TransientAsset(transientAssetId, expirationDate );
	}
	
	public void setTransientAsset(TransientAsset transientAsset)
	{
		// A null argument throws NullPointerException.
		this.transientAssetId = transientAsset.getTransientAssetId();
		this.expirationDate = transientAsset.getExpirationDate();
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	@Override
	public TeamsIdentifier getEntityId() 
	{	
		// Always null; the row's key is transientAssetId, not a TeamsIdentifier.
		return null;
	}
}
