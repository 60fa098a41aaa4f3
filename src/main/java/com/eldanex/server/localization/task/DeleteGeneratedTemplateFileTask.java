/*
 * Removes the stored generated template file of one type. The constructor holds the type, and
 * validation rejects a null type. executeTask looks the entity up in the request's storage context
 * and deletes it. An absent file is logged as a warning rather than raised as an error.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.GeneratedTemplateFileEntity;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes a generated template file
 *
 */
public class DeleteGeneratedTemplateFileTask extends TeamsTask<Void> {
    
    private static final Log log = LogFactory.getLog(DeleteGeneratedTemplateFileTask.class);
    
    /**
     * The generated template type to remove; it is checked for null in
     * validateRequestAndParameters, not in the constructor.
     */
    private GeneratedTemplateFileType fileType;
    

    /**
     * Sole constructor passing in the fileType to delete
     */
    public DeleteGeneratedTemplateFileTask(GeneratedTemplateFileType fileType) {
        this.fileType = fileType;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        GeneratedTemplateFileEntity entity = LocalizationStorageManager.getInstance().retrieveGeneratedTemplateFileEntity(fileType, request.getStorageContext());
        
        // A missing entity is not an error: the task still returns an empty result, so deleting
        // the same template twice succeeds both times.
        if(entity != null) {
            LocalizationStorageManager.getInstance().deleteGeneratedTemplateFileEntity(entity, request.getStorageContext());
        } else {
            log.warn("The generated template " + fileType.getFilename() + " does not exist.");
        }
        
        return new TaskResult<Void>();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("fileType", fileType);
    }

}
