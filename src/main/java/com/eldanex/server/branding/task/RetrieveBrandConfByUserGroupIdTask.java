/*
 * Returns the branding linked to one user group, found by the group's numeric id. Validation
 * rejects a null identifier. The storage result is passed on without a null check, so a group
 * without a branding yields a null result object instead of an error.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveBrandConfByUserGroupIdTask extends TeamsTask<Branding> {

    /**
     * Converted with asLong for the storage lookup.
     */
    private TeamsNumberIdentifier _userGroupId;

    public RetrieveBrandConfByUserGroupIdTask(TeamsNumberIdentifier userGroupId) {
        _userGroupId = userGroupId;
    }

    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the wrapper is checked; a wrapper whose inner id is null still reaches asLong in
        // executeTask.
        if (_userGroupId == null) {
            String message = "The Branding id is not null.";
            String userMessageKey = "message.error.invalid.data.usergroup";
            throw new BaseTeamsException(userMessageKey, message);
        }
    }

    @Override
	protected TaskResult<Branding> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Branding> taskResult = new TaskResult<Branding>();
        // There is no null check here, which differs from the by-id retrieve tasks that throw when
        // nothing is found.
        Branding branding = BrandConfigurationStorageManager.getInstance().retrieveBrandingByUserGroupId(_userGroupId.asLong(), request.getStorageContext());

        taskResult.setResultObject(branding);
        return taskResult;
    }
}
