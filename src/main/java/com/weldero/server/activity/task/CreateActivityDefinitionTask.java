/*
 * Creates and stores a new activity definition after checking that its name is not already taken.
 * Validation requires the definition and its name to be non-null. Execution then looks up the name
 * and assigns a fresh SHA-based unique identifier plus creation and update times. It wraps the
 * definition in an entity at version 1, marked as the latest version, with the session user
 * recorded as creator and updater. The stored definition is returned in the task result.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateActivityDefinitionTask extends TeamsTask<ActivityDefinition>{

    private final static Log log = LogFactory.getLog(CreateActivityDefinitionTask.class);

    /**
     * Supplied by the caller and modified in place: the ID and both timestamps are set on this
     * same object before it is saved and returned.
     */
    private ActivityDefinition activityDefinition;

    public CreateActivityDefinitionTask(ActivityDefinition activityDef)
    {
        this.activityDefinition = activityDef;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("activityDefinition", activityDefinition);
        // The name is required because uniqueness is enforced by a lookup on the name in
        // executeTask.
        super.assertParameterNotNull("activityDefinition.name", activityDefinition.getName());
    }

    @Override
    protected TaskResult<ActivityDefinition> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        //Get the activity definition based on the name.
        log.debug("Retrieving the activity definition. Actvity Name - "+activityDefinition.getName());
        ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
                                                                                  .retrieveActivityDefinitionByName(activityDefinition.getName(), request.getStorageContext());
        //Throw an error if activity definition with same name already exists.
        if(activityDefinitionEntity != null){
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.DUPLICATE_ACTIVITY_NAME, "Duplicate activity name");
        }

        log.debug("Creating a new activity definition. Actvity Name - "+activityDefinition.getName());

        try
        {
            // A unique SHA digest is generated, converted to a string and wrapped as the
            // definition's identifier, replacing any ID the caller set.
            activityDefinition.setActivityDefinitionId(new TeamsIdentifier(Digest.toString(Digest.generateUniqueDigest("SHA"))));
        }
        catch (TeamsDigestException e) {
            throw new BaseTeamsException("","");
        }

        activityDefinition.setCreateTime(new Date());
        activityDefinition.setLastUpdated(new Date());

        //Create a activity definition entity.
        activityDefinitionEntity = new ActivityDefinitionEntity();
        // A new definition starts at version 1 and is flagged as the latest version.
        activityDefinitionEntity.setVersion(1);
        activityDefinitionEntity.setLatestVersion(true);
        activityDefinitionEntity.setActivityDefinition(activityDefinition);
        activityDefinitionEntity.setCreatedByUserId(session.getUserId());
        activityDefinitionEntity.setUpdatedByUserId(session.getUserId());

        //Save the activity definition
        ActivityStorageManager.getInstance().createActivityDefinition(activityDefinitionEntity, request.getStorageContext());

        TaskResult<ActivityDefinition> taskResult = new TaskResult<ActivityDefinition>();
        // The entity holds the same definition object, so the result carries the generated ID and
        // timestamps.
        taskResult.setResultObject(activityDefinitionEntity.getActivityDefinition());

        log.trace("<<executeTask()");
        return taskResult;
    }

}
