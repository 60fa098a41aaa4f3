/*
 * Releases the edit lock on the latest version of an activity definition, and refuses when another
 * user holds that lock. executeTask loads the latest entity by id, checks the locked flag held
 * inside the definition, and compares the stored lock owner with the session user. It then clears
 * both the owner id and the flag before writing the entity back.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnLockActivityDefinitionTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(UnLockActivityDefinitionTask.class);
    private TeamsIdentifier activityId;

    public UnLockActivityDefinitionTask(TeamsIdentifier activityId) {

        this.activityId = activityId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("activityId", activityId);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask().. UnLockActivityDefinitionTask");

        ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
                .retrieveLatestActivityDefinition(activityId, request.getStorageContext());

        // The lock state is read from the definition's flag, not from the owner id. An unlocked
        // definition is left untouched and nothing is written, so calling again after a successful
        // unlock only logs.
        if (activityDefinitionEntity.getActivityDefinition().isLocked()) {
            // Only the user recorded as the lock owner may unlock. Anyone else gets
            // ACTIVITY_DEFINITION_UN_LOCK_FAILED, and nothing is stored.
            if (!(activityDefinitionEntity.getLockedByUserId().equals(session.getUserId()))) {
                throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_UN_LOCK_FAILED,
                        "Cannot unlock activity definition locked by another user");
            }
            // The owner and the flag are cleared together, so the stored record never shows an
            // owner on an unlocked definition.
            activityDefinitionEntity.setLockedByUserId(null);
            activityDefinitionEntity.getActivityDefinition().setLocked(false);
            log.debug("Un-locking the activity definition id :" + activityDefinitionEntity.getId().toString());
            ActivityStorageManager.getInstance().updateActivityDefinition(activityDefinitionEntity,
                    request.getStorageContext());
        } else {
            log.debug("Activity definition id : " + activityId.toString() + " is already unlocked.");
        }

        log.trace("<<executeTask().. UnLockActivityDefinitionTask");

        return new TaskResult<Void>();
    }
}
