/*
 * Removes a registered activity action, but only when no stored activity definition refers to it.
 * executeTask builds a regular expression for a JSON-style action_id entry holding the id, then
 * scans the definition text of each activity definition returned by the storage manager. It throws
 * ACTIVITY_ACTION_IN_USE on the first match, and only when nothing matches does it ask the storage
 * manager to unregister the action.
 */
package com.weldero.server.activity.task;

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

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnregisterActivityActionTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(UnregisterActivityActionTask.class);
    private TeamsIdentifier actionId;

    public UnregisterActivityActionTask(TeamsIdentifier actionId) {

        this.actionId = actionId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("actionId", actionId);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        log.debug("Unregistering an activity action. Activity action id - " + actionId);

        // Check whether the activity action is used in any activities
        String regex = "\"\\s*action_id\\s*\"\\s*:\\s*\"\\s*" + Pattern.quote(actionId.toString()) + "\\s*\"";

        // The pattern built above allows whitespace around the quotes and the colon, and
        // Pattern.quote makes the id match literally. With id 42, the text "action_id" : " 42 "
        // matches, while "action_id":"421" does not, because a closing quote must follow the id
        // after optional whitespace.
        List<ActivityDefinitionEntity> activityDefinitionEntities = ActivityStorageManager.getInstance()
                .retrieveActivityDefinitions(request.getStorageContext());

        if (activityDefinitionEntities != null && activityDefinitionEntities.size() > 0) {
            for (ActivityDefinitionEntity activityDefinitionEntity : activityDefinitionEntities) {

                ActivityDefinition activityDefinition = activityDefinitionEntity.getActivityDefinition();

                String definition = activityDefinition.getDefinition();

                // Blank definitions are skipped. Any match aborts the task before unregistration,
                // so nothing is removed while a reference exists.
                if (StringUtils.isNotBlank(definition)) {
                    Pattern r = Pattern.compile(regex);
                    Matcher m = r.matcher(definition);

                    if (m.find()) {
                        throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_IN_USE);
                    }
                }
            }
        }

        log.debug("Unregistered an activity action successfully");

        // This call is reached only after the scan found no reference in any definition.
        ActivityStorageManager.getInstance().unregisterActivityAction(actionId, request.getStorageContext());

        log.trace("<<executeTask()");

        return new TaskResult<>();
    }
}
