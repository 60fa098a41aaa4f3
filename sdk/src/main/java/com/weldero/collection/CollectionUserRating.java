/*
 * Serializable bean holding one user's rating of one collection: the rating, the collection's
 * TeamsIdentifier and the user's UserIdentifier.
 */
package com.weldero.collection;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * CollectionUserRating value type of the collection area, carried between the server and its clients.
 */
public class CollectionUserRating implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * rating is a primitive int that defaults to 0; the setter stores any int without a range
	 * check.
	 */
	private int rating;
	private TeamsIdentifier collectionId;
	private UserIdentifier userId;

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public TeamsIdentifier getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}


}
