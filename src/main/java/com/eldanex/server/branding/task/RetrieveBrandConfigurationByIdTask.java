/*
 * Returns one branding by its identifier from the BrandConfigurationStorageManager singleton. A
 * null identifier fails validation, and an identifier that matches nothing fails in executeTask.
 * Both failures raise a BaseTeamsException with the same user message key, so a caller cannot tell
 * them apart by key alone.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveBrandConfigurationByIdTask extends TeamsTask<Branding> {

    /**
     * Passed to the storage lookup without change.
     */
    private TeamsIdentifier _brandingId;

    public RetrieveBrandConfigurationByIdTask(TeamsIdentifier brandingId) {
        _brandingId = brandingId;
    }

    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Rejects only a missing identifier; whether a branding exists is checked later, in
        // executeTask.
        if (_brandingId == null) {
            String message = "The Branding id is not null.";
            String userMessageKey = "message.error.invalid.data.branding";
            throw new BaseTeamsException(userMessageKey, message);
        }
    }

    @Override
	protected TaskResult<Branding> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Branding> taskResult = new TaskResult<Branding>();
        Branding branding = BrandConfigurationStorageManager.getInstance().retrieveBrandingById(_brandingId, request.getStorageContext());
        // A missing branding becomes an error instead of a null result, so callers of this task
        // always get a Branding on success.
        if(branding == null) {
            String message = "No Branding Exists with provided Id";
            String userMessageKey = "message.error.invalid.data.branding";
            throw new BaseTeamsException(userMessageKey, message);
        }
        taskResult.setResultObject(branding);
        return taskResult;
    }
}
