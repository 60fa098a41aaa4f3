package com.weldero.server.activity.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update an activity definition. This tasks handles 2 scenarios. 1. When the
 * activity definition is in un published state. In this case no new version is
 * inserted. 2. When the activity definition in published state. In this case a
 * new version is inserted.
 * 
 * 
 */
public class UpdateActivityDefinitionTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(UpdateActivityDefinitionTask.class);
    private ActivityDefinition activityDefinition;

    /**
     * Constructor accepting activity definition.
     * 
     * @param activityDefinition
     */
    public UpdateActivityDefinitionTask(ActivityDefinition activityDefinition) {

        this.activityDefinition = activityDefinition;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("activityDefinition", activityDefinition);
        super.assertParameterNotNull("activityDefinition.activityDefinitionId",
                activityDefinition.getActivityDefinitionId());
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        log.debug("Updating an activity definition. Activity Name - " + activityDefinition.getName());

        // Retrieve the activity definition
        ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
                .retrieveLatestActivityDefinition(activityDefinition.getActivityDefinitionId(),
                        request.getStorageContext());

        // check if the activity definition is locked by current user
        ActivityUtils.validateActivityLockedbyCurrentUser(activityDefinitionEntity, session);

        // If no latest version is found, nothing is written and the task still returns success.
        if (activityDefinitionEntity != null && activityDefinitionEntity.getActivityDefinition() != null) {

            // The create time is carried over from the stored version, so an update never resets
            // when the definition was first created.
            activityDefinition.setCreateTime(activityDefinitionEntity.getActivityDefinition().getCreateTime());
            activityDefinition.setLastUpdated(new Date());
            activityDefinitionEntity.setUpdatedByUserId(session.getUserId());

            // An unpublished latest version is overwritten in place and kept locked by the current
            // user; a published one is frozen and a new version is added.
            if (!activityDefinitionEntity.getActivityDefinition().isPublished()) {
                // Activity Definition is an unpublished version. Just overwrite
                // the activity definition with the latest.
                activityDefinitionEntity.setActivityDefinition(activityDefinition);
                activityDefinitionEntity.getActivityDefinition().setLocked(true);
                activityDefinitionEntity.setLockedByUserId(session.getUserId());

                // Update the record
                ActivityStorageManager.getInstance().updateActivityDefinition(activityDefinitionEntity,
                        request.getStorageContext());
            } else {

                // Activity Definition is a published version. Insert a new
                // version into the database

                // Set isLatest to false in existing entity and unlock
                activityDefinitionEntity.setLatestVersion(false);
                // The published version is stored as not-latest and unlocked before the new row is
                // inserted, so only one row is latest and holds the lock.
                activityDefinitionEntity.getActivityDefinition().setLocked(false);
                activityDefinitionEntity.setLockedByUserId(null);
                ActivityStorageManager.getInstance().updateActivityDefinition(activityDefinitionEntity,
                        request.getStorageContext());

                // retrieving the count for the previous version from the db
                // before inserting the new version.
                int totalVersions = ActivityStorageManager.getInstance()
                        .retrieveActivityDefinitionVersionsCount(activityDefinition.getActivityDefinitionId(),
                                request.getStorageContext());

                // Get 'Number of Max versions after which the older versions
                // should be removed' from settings screen.
                int noOfAllowedVersions = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG",
                        "MAX_VERSIONS", 3);

                List<ActivityDefinitionEntity> activityDefinitionEntityToDelete = null;
                // With the default limit of 3 and 3 stored versions, 3 - 3 + 1 = 1 oldest version
                // is removed, leaving room for the new one; a limit of 0 or less turns pruning
                // off.
                if (noOfAllowedVersions > 0 && noOfAllowedVersions <= totalVersions) {
                    int noofVersionsToDelete = totalVersions - noOfAllowedVersions + 1;
                    // Retrieve all the old versions of activity definitions
                    activityDefinitionEntityToDelete = ActivityStorageManager.getInstance()
                            .retrieveActivityVersionsToRemove(activityDefinition.getActivityDefinitionId(),
                                    noofVersionsToDelete, request.getStorageContext());

                    // delete
                    ActivityStorageManager.getInstance().deleteActivityDefinitions(activityDefinitionEntityToDelete,
                            request.getStorageContext());

                    // delete all activity placements when hold only one version
                    if (noOfAllowedVersions == 1) {
                        // With a limit of one, every older version is deleted, so the definition's
                        // placements are removed as well.
                        ActivityStorageManager.getInstance().deleteActivityPlacement(
                                activityDefinition.getActivityDefinitionId(), request.getStorageContext());
                    }

                    // we need to build a
                    // map
                    Map<String, Object> messageMap = new HashMap<>();
                    StringBuilder sb = new StringBuilder();
                    // the deleted versions have to be sent to deleteBatch job
                    // as comma separated value like 1,2,3
                    for (ActivityDefinitionEntity entity : activityDefinitionEntityToDelete) {
                        // Each version number is followed by a comma; the trailing comma is cut
                        // off below, so versions 1 and 2 become "1,2".
                        sb.append(String.valueOf(entity.getVersion())).append(",");
                    }

                    // concatenate all the versions of this activity in single
                    // String value with comma separted
                    String version = sb.toString();
                    // The name is read from the first entity to delete, so this assumes at least
                    // one version was returned.
                    messageMap.put("activityName",
                            activityDefinitionEntityToDelete.get(0).getActivityDefinition().getName());
                    messageMap.put("version",
                            version.substring(0, version.length() - 1));
                    messageMap.put("deleteAll", false);

                    // pass the above constructed string to delete batch job
                    String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
                            + "/jms/opentext/DeleteBatchJob";

                    log.debug("Sending clustered message to delete a older version of activity definition : " + activityDefinitionEntityToDelete.get(0).getActivityDefinition().getName());
                    // The delete batch job receives the name, the version list and
                    // deleteAll=false, so it removes only the listed versions.
                    JmsUtil.sendMessages(
                           JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, 
                           destinationName,
                           "", 
                           JmsUtil.buildMessageListForOneMessageMap(messageMap), 
                           true,
                           true);
                }

                UserIdentifier createdByUserId = activityDefinitionEntity.getCreatedByUserId();
                int version = activityDefinitionEntity.getVersion();

                // Insert new entity
                activityDefinitionEntity = new ActivityDefinitionEntity();
                // The new row takes the next version number after the previous latest one and
                // keeps the original creator.
                activityDefinitionEntity.setVersion(version + 1);
                activityDefinitionEntity.setLatestVersion(true);
                activityDefinitionEntity.setActivityDefinition(activityDefinition);
                activityDefinitionEntity.setCreatedByUserId(createdByUserId);
                activityDefinitionEntity.setUpdatedByUserId(session.getUserId());
                // The new version starts unpublished and locked by the current user, so that user
                // can keep editing it.
                activityDefinitionEntity.getActivityDefinition().setLocked(true);
                activityDefinitionEntity.setLockedByUserId(session.getUserId());
                activityDefinition.setPublished(false);

                // Save the new activity definition
                ActivityStorageManager.getInstance().createActivityDefinition(activityDefinitionEntity,
                        request.getStorageContext());
            }

            log.debug("Successfully updated the activity definition. Activity Name - " + activityDefinition.getName());
        }

        log.trace("<<executeTask()");

        return new TaskResult<>();
    }
}
