/*
 * Returns every branding known to the storage manager in the request's storage context. The task
 * takes no parameters and has no validation.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class RetrieveAllBrandConfigurationTask extends TeamsTask<List<Branding>> {

    /**
     * Nothing to validate, because the task uses only the request's storage context.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<Branding>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        TaskResult<List<Branding>> taskResult = new TaskResult<List<Branding>>();
        // The storage result is passed on without change, so an empty or null list reaches the
        // caller as it is.
        List<Branding> branding = BrandConfigurationStorageManager.getInstance()
                .retrieveAllBrandings(request.getStorageContext());
        taskResult.setResultObject(branding);
        return taskResult;
    }
}
