package com.weldero.server.collection.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Database entity for collection promotion.
 *
 */
public class CollectionPromotionEntity implements TeamsEntity, Serializable {
	private TeamsIdentifier collectionId;
	/**
	 * Starts as an empty number identifier rather than null.
	 */
	private TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier();
	
	/**
	 * @return the collectionId
	 */
	public TeamsIdentifier getCollectionId() {
		return collectionId;
	}
	
	/**
	 * @param collectionId the collectionId to set
	 */
	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}
	
	/**
	 * @return the userGroupId
	 */
	public TeamsNumberIdentifier getUserGroupId() {
		return userGroupId;
	}
	
	/**
	 * @param userGroupId the userGroupId to set
	 */
	public void setUserGroupId(TeamsNumberIdentifier userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return collectionId;
	}
}
