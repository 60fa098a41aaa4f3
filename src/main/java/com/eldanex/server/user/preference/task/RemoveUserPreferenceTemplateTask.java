/*
 * Removes one user preference template through the storage manager and returns, as a Boolean
 * result, whether the removal happened. The task holds a single template id.
 * validateRequestAndParameters checks that id for null, and executeTask compares it with the fixed
 * default id before anything is removed. A request for the default template never reaches storage
 * and ends in a BaseTeamsException with a preferences error code instead.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUserPreferenceTemplateTask extends TeamsTask<Boolean> {

    private static final Log log = LogFactory.getLog(RemoveUserPreferenceTemplateTask.class);

    /**
     * Id 1 marks the default template; executeTask compares its getId() with the requested id's
     * getId(), so a request for id 1 is refused.
     */
    public static final TeamsNumberIdentifier DEFAULT_PREFERENCE_TEMPLATE_ID = new TeamsNumberIdentifier(
            Long.valueOf(1));

    private TeamsNumberIdentifier _userPreferenceTemplateId;

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>Executing task-RemoveUserPreferenceTemplateTask");
        Boolean isUserPreferenceTemplateDeleted = false;
        if (!DEFAULT_PREFERENCE_TEMPLATE_ID.getId().equals(_userPreferenceTemplateId.getId())) {
            // The Boolean comes straight from the storage manager and is not checked here, so
            // false is returned as a normal result, not as an error.
            isUserPreferenceTemplateDeleted = UserPreferenceStorageManager
                    .getInstance()
                    .removeUserPreferenceTemplate(_userPreferenceTemplateId.getTeamsNumberId(),
                            request.getStorageContext());

            TaskResult<Boolean> result = new TaskResult<Boolean>();
            result.setResultObject(isUserPreferenceTemplateDeleted);

            log.trace("<<Executing task-RemoveUserPreferenceTemplateTask");
            return result;

        } else {
            // Callers asking for the default template get a failure with a dedicated error code,
            // not a false result.
            BaseTeamsException bte = new BaseTeamsException(
                    "message.error.defaultuserpreferencetemplate.cannot-remove",
                    "Default user preference template can't be deleted.");
            bte.setErrorCode(ErrorCode.PREFERENCES.DEFAULT_PREFERENCE_TEMPLATE_REMOVAL_NOT_ALLOWED);
            throw bte;
        }
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("User Preference Template id", _userPreferenceTemplateId);
    }

    /**
     * @param userPreferenceTemplateId
     */
    public RemoveUserPreferenceTemplateTask(TeamsNumberIdentifier userPreferenceTemplateId) {
        _userPreferenceTemplateId = userPreferenceTemplateId;
    }

}
