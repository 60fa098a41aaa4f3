/*
 * Fetches the generated template file of one type from the request's storage context and returns
 * it as the task's result object. A null type is rejected during validation, and the lookup result
 * is passed through as is.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

/**
 * Returns a generated template file
 *
 */
public class RetrieveGeneratedTemplateFileTask extends TeamsTask<GeneratedTemplateFile> {
    
    /**
     * The template type to read; it is checked for null in validateRequestAndParameters.
     */
    private GeneratedTemplateFileType fileType;
    

    /**
     * Sole constructor passing in the fileType to retrieve
     */
    public RetrieveGeneratedTemplateFileTask(GeneratedTemplateFileType fileType) {
        this.fileType = fileType;
    }

    @Override
    protected TaskResult<GeneratedTemplateFile> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        GeneratedTemplateFile generatedFile = LocalizationStorageManager.getInstance().retrieveGeneratedTemplateFile(fileType, request.getStorageContext());
        
        TaskResult<GeneratedTemplateFile> result = new TaskResult<GeneratedTemplateFile>();
        // No null check is made here, so the result object is exactly what
        // retrieveGeneratedTemplateFile returned for this type.
        result.setResultObject(generatedFile);
        
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("fileType", fileType);
    }

}
