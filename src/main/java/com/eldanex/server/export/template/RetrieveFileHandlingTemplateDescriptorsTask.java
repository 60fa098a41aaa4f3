/*
 * Lists file handling template descriptors for an export job. It delegates to the service from
 * FileHandlingTemplateServiceFactory and wraps the list in a TaskResult.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportJob;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class RetrieveFileHandlingTemplateDescriptorsTask extends TeamsTask<List<FileHandlingTemplateDescriptor>> {

    private ExportJob exportJob = null;

    public RetrieveFileHandlingTemplateDescriptorsTask(ExportJob exportJob) {
        this.exportJob = exportJob;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        FileHandlingTemplateService fileHandlingTemplateService =  FileHandlingTemplateServiceFactory
                .getService();
        // With BaseFileHandlingTemplateService the job, request and session are ignored and the
        // storage manager's descriptor list comes back, so the result does not vary by job.
        List<FileHandlingTemplateDescriptor> result = fileHandlingTemplateService
                .retrieveFileHandlingTemplateDescriptors(exportJob, request, session);
        
        TaskResult<List<FileHandlingTemplateDescriptor>> taskResult = new TaskResult<List<FileHandlingTemplateDescriptor>>();
        taskResult.setResultObject(result);
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
    }

}
