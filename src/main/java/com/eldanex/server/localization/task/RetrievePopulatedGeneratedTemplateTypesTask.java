/*
 * Returns the generated template types that currently have stored content, as reported by the
 * storage manager for the request's storage context. The task takes no parameters, so its
 * validation step does nothing. The manager's list is passed back unchanged as the result object.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the types of generated templates which are populated
 *
 */
public class RetrievePopulatedGeneratedTemplateTypesTask extends
        TeamsTask<List<GeneratedTemplateFileType>> {
    
    private static final Log log = LogFactory.getLog(RetrievePopulatedGeneratedTemplateTypesTask.class);
    
    @Override
    protected TaskResult<List<GeneratedTemplateFileType>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        
        List<GeneratedTemplateFileType> typeList = LocalizationStorageManager.getInstance().retrievePopulatedGeneratedTemplateTypes(request.getStorageContext());
        
        TaskResult<List<GeneratedTemplateFileType>> result = new TaskResult<List<GeneratedTemplateFileType>>();
        result.setResultObject(typeList);
        
        return result;
    }

    /**
     * There are no fields to check: the task's only input is the request's storage context, used
     * in executeTask.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // NOOP
    }

}
