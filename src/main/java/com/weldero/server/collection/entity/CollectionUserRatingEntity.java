/*
 * Holds one user's rating of a collection, keyed by a collection id and a user id, which the
 * second constructor copies from the rating it wraps.
 */
package com.weldero.server.collection.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.CollectionUserRating;

import java.io.Serializable;

public class CollectionUserRatingEntity implements TeamsEntity, Serializable {

	private TeamsIdentifier collectionId;
	private UserIdentifier userId;

	private CollectionUserRating collectionUserRating;
	
	public CollectionUserRatingEntity()  {
		
	} 
	
	/**
	 * Reads both ids once, so a later setCollectionUserRating does not update them and the ids can
	 * then differ from the wrapped rating's.
	 */
	public CollectionUserRatingEntity(CollectionUserRating collectionUserRating) {
		this.collectionUserRating = collectionUserRating;
		this.collectionId = collectionUserRating.getCollectionId();
		this.userId = collectionUserRating.getUserId();
	}
	
	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}
	
	public TeamsIdentifier getCollectionId() {
		return this.collectionId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}



	/**
	 * Offers no single entity id and returns null; the collection and user ids are the keys this
	 * class carries.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}

	public CollectionUserRating getCollectionUserRating() {
		return collectionUserRating;
	}

	public void setCollectionUserRating(CollectionUserRating collectionUserRating) {
		this.collectionUserRating = collectionUserRating;
	}
}
