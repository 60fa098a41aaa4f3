/*
 * Creates or replaces the stored placement of one activity definition, including its set of
 * location child rows, then broadcasts a cache clear for the ACTIVITY_INFO category. executeTask
 * looks up any existing placement by definition id, copies the placement onto it, and rebuilds the
 * location entities from the given location strings. It then chooses between an update, which
 * first deletes the old locations, and a save. The cache broadcast is issued only after the
 * storage calls return.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityPlacement;
import com.weldero.server.activity.entity.ActivityPlacementEntity;
import com.weldero.server.activity.entity.ActivityPlacementLocationEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to Save ActivityPlacement
 * 
 * 
 */
public class SaveActivityPlacementTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(SaveActivityPlacementTask.class);

    private ActivityPlacement activityPlacement;

    /**
     * Constructor accepting activity placement.
     * 
     * @param activityPlacement
     */
    public SaveActivityPlacementTask(ActivityPlacement activityPlacement) {

        this.activityPlacement = activityPlacement;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("activityPlacement", activityPlacement);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        log.debug("Saving activity placement. Activity Definition Id - " + activityPlacement.getActivityDefinitionId());

        // Check whether the activity definition id exists in the entity table
        ActivityPlacementEntity activityPlacementEntity = ActivityStorageManager.getInstance()
                .retrieveActivityPlacement(activityPlacement.getActivityDefinitionId(), request.getStorageContext());

        // This flag is true only when no stored placement was found and a fresh entity was built;
        // true sends control to saveActivityPlacement below, and false updates the stored entity.
        boolean activityPlacementExists = false;

        if (activityPlacementEntity == null) {
            // Create a new activity placement
            activityPlacementEntity = new ActivityPlacementEntity();
            activityPlacementExists = true;
        }

        activityPlacementEntity.setActivityDefinitionId(activityPlacement.getActivityDefinitionId());
        activityPlacementEntity.setActivityPlacement(activityPlacement);

        // Store the child entities temporarily
        Set<ActivityPlacementLocationEntity> childEntities = activityPlacementEntity.getActivityPlacementLocations();

        Set<ActivityPlacementLocationEntity> activityPlacementLocationEntities = new HashSet<>();

        // Construct new activity placement locations
        if (activityPlacement.getLocations() != null) {
            // One child entity is built per location string, each tagged with the definition id.
            // Whether duplicate strings collapse in the HashSet depends on the entity's equals and
            // hashCode.
            for (String location : activityPlacement.getLocations()) {

                ActivityPlacementLocationEntity activityPlacementLocationEntity = new ActivityPlacementLocationEntity();
                activityPlacementLocationEntity.setActivityDefinitionId(activityPlacement.getActivityDefinitionId());
                activityPlacementLocationEntity.setLocation(location);
                activityPlacementLocationEntities.add(activityPlacementLocationEntity);
            }
        }

        // The entity takes the newly built set, which may be empty, whenever it had children or
        // new locations were given, so old children deleted below are no longer held in the set.
        if (activityPlacementLocationEntities.size() > 0 || childEntities != null) {
            activityPlacementEntity.setActivityPlacementLocations(activityPlacementLocationEntities);
        }

        // Save or Update the activity placement
        if (!activityPlacementExists) {

            // Delete the activity placement location
            if (childEntities != null && childEntities.size() > 0) {

                ActivityStorageManager.getInstance().deleteActivityPlacementLocations(childEntities,
                        request.getStorageContext());
            }

            ActivityStorageManager.getInstance().updateActivityPlacement(activityPlacementEntity,
                    request.getStorageContext());
        } else {
            // A placement with no previous row is saved. Its location set was attached only if at
            // least one location was given or the getter returned a non-null set.
            ActivityStorageManager.getInstance().saveActivityPlacement(activityPlacementEntity,
                    request.getStorageContext());
        }

        // InValidate the Cache *
        CacheManagerBroadcastHelper cacheManagerBroadcastHelper = new CacheManagerBroadcastHelper(
                CacheConstants.CACHE_TOPIC_SERVER, new String[] { "ACTIVITY_INFO" });
        // This clears the ACTIVITY_INFO category on remote caches through the server cache topic.
        // The task then returns an empty result with no result object.
        cacheManagerBroadcastHelper.clearRemoteCacheCategories();

        TaskResult<Void> taskResult = new TaskResult<>();

        log.trace("<<executeTask()");

        return taskResult;
    }
}
