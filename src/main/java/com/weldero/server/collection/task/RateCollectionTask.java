/*
 * Records the calling user's rating for a collection, then refreshes the collection's aggregate
 * rating. executeTask loads the collection and requires that rating is enabled and the rating is
 * positive. It then updates the user's existing rating or creates a new one, and runs
 * UpdateCollectionRatingInfoTask with the same request and session. A missing collection, disabled
 * rating or non-positive rating each throw a BaseTeamsException. On success, an empty result is
 * returned.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionUserRating;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.CollectionUserRatingEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RateCollectionTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(RateCollectionTask.class);

	/**
	 * Collection being rated; required by validateRequestAndParameters.
	 */
	TeamsIdentifier _collectionId;
	/**
	 * Rating value; only values above zero are accepted by executeTask.
	 */
	int _rating;

	/**
	 * The rating user is not passed in; it comes from the session at execution time.
	 */
	public RateCollectionTask(TeamsIdentifier collectionId, int rating) {
		_collectionId = collectionId;
		_rating = rating;
	}

	/**
	 * The int rating is boxed for the null check, so only the collection id can actually fail
	 * here.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Collection Id", _collectionId);
		super.assertParameterNotNull("Rating", _rating);
	}

	/**
	 * Returns an empty result; the stored rating is the effect.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		log.debug("Rate collection with Id - " + _collectionId);
		

		// Validate Id of collection
		CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId,session,request.getStorageContext());
		// A null entity or null collection is treated as not found and reported with the
		// does-not-exist key.
		if (collectionEntity != null && collectionEntity.getCollection() != null) {
			// Check whether rating is enabled on the collection
			// and the rating is positive
			
			if (collectionEntity.getCollection().getRatingEnabled().equals(true) && _rating > 0) {
				// Looks up this user's earlier rating, so rating twice replaces the value instead
				// of adding a second entry.
				CollectionUserRatingEntity collUserRatingEntity = CollectionStorageManager.getInstance().retrieveCollectionUserRatingByUserId(_collectionId, session.getUserId(), request.getStorageContext());
				// An existing rating is changed in place and saved through the same add-or-update
				// call as a new one.
				if (collUserRatingEntity != null) {
					collUserRatingEntity.getCollectionUserRating().setRating(_rating); 
					CollectionStorageManager.getInstance().addorUpdateUserRating(collUserRatingEntity, request.getStorageContext());
			
				} else {
					// First rating by this user: a new record is built from the collection id, the
					// rating and the session user.
					CollectionUserRating collUserRating = new CollectionUserRating();
					collUserRating.setCollectionId(_collectionId);
					collUserRating.setRating(_rating);
					collUserRating.setUserId(session.getUserId());
					
					CollectionUserRatingEntity collUserRatingEntityNew = new CollectionUserRatingEntity(collUserRating);
					CollectionStorageManager.getInstance().addorUpdateUserRating(collUserRatingEntityNew, request.getStorageContext());
					
				}
				// Must run after the user rating is stored so the recomputed aggregate includes
				// it.
				UpdateCollectionRatingInfoTask retCollRating = new UpdateCollectionRatingInfoTask(_collectionId);
				 retCollRating.execute(request, session);
			
				TaskResult taskResult = new TaskResult<>();
				log.trace("<<executeTask()");
				return taskResult;
			} else if (collectionEntity.getCollection().getRatingEnabled().equals(false)) {
				// Reached when rating is disabled, whatever the rating value.
				log.error("Rating is not enabled for a collection with id :  " + _collectionId
						+ ". So couldnot rate the collection.");
				throw new BaseTeamsException("message.error.collection.collection-rating-not-enabled",
						"Rating is not enabled for a collection with id :  " + _collectionId
								+ ". So couldnot rate the collection.");
			} else {
				// Reached when rating is enabled but the value is zero or negative, for example
				// -3; it uses the same message key as the disabled case.
				log.error("Invalid rating selected for a collection with id :  " + _collectionId
						+ ". So couldnot rate the collection.");
				throw new BaseTeamsException("message.error.collection.collection-rating-not-enabled",
						"Invalid rating selected for a collection with id :  " + _collectionId
								+ ". So couldnot rate the collection.");
			}
		} else {
			// No collection was found for the given id.
			log.error("Collection details could not be retrieved for a collection with id :  " + _collectionId);
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists",
					"Collection details could not be retrieved for a collection with id :  " + _collectionId);
		}
	}
}
