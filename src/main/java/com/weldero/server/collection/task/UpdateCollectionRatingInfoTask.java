/*
 * Recomputes a collection's rating count and average rating from its stored per-user ratings. It
 * then writes both values back through CollectionStorageManager. No result object is set.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.CollectionUserRatingEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCollectionRatingInfoTask extends TeamsTask<Collection> {

    private static final Log log = LogFactory.getLog(CreateCollectionTask.class);
    private TeamsIdentifier _collectionId;

    public UpdateCollectionRatingInfoTask(TeamsIdentifier collectionId) {
        _collectionId = collectionId;
    }

    /** {@inheritDoc} */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // null parameter check
        super.assertParameterNotNull("Collection Id", this._collectionId);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // These defaults hold when the list has no entries, so an unrated collection is stored
        // with count 0 and average 0.
        float avgRating = 0;
        int rating = 0;
        int ratingCount = 0;
        List<CollectionUserRatingEntity> collUserRatingList = CollectionStorageManager.getInstance().retrieveCollectionUserRatings(_collectionId, request.getStorageContext());
        // Sums the integer ratings and counts the entries. For example, ratings 4, 5 and 3 give a
        // sum of 12 and a count of 3.
        for (CollectionUserRatingEntity collUserRatingEntity : collUserRatingList) {
            int rate = collUserRatingEntity.getCollectionUserRating().getRating();
            rating = rating + rate;
            ratingCount = ratingCount + 1;
        }
        if (ratingCount > 0) {
            // Casting before dividing keeps the fraction: 12 / 3 gives 4.0, and 7 / 2 gives 3.5
            // rather than 3.
            avgRating = (float) rating / ratingCount;
        }
        // The update runs even when there are no ratings, storing the defaults from the start of
        // the method.
        com.weldero.server.collection.entity.CollectionStorageManager.getInstance().updateCollectionRatingInfo(_collectionId, ratingCount, avgRating, request.getStorageContext());

        // The returned result carries no object, so callers get nothing back but the completed
        // update.
        TaskResult<Void> taskResult = new TaskResult<Void>();
        log.trace("<<executeTask()");
        return taskResult;
    }

}
