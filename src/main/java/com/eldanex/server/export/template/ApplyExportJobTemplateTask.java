/*
 * Applies a stored file handling template, chosen by identifier, to a caller-supplied export job.
 * Execution asks FileHandlingTemplateServiceFactory for the service and returns the job it gives
 * back. For BaseFileHandlingTemplateService that is the same job object, changed in place.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJob;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class ApplyExportJobTemplateTask extends TeamsTask<ExportJob> {

    private TeamsIdentifier teamsIdentifier = null;
    private ExportJob exportJob = null;

    public ApplyExportJobTemplateTask(TeamsIdentifier teamsIdentifier,
            ExportJob exportJob) {
        this.teamsIdentifier = teamsIdentifier;
        this.exportJob = exportJob;
    }

    @Override
    protected TaskResult<ExportJob> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        FileHandlingTemplateService fileHandlingTemplateService = FileHandlingTemplateServiceFactory
                .getService();
        // The request and session are passed through so the service can use them when choosing a
        // template for each asset.
        ExportJob resultingJob = fileHandlingTemplateService.applyExportJobTemplate(teamsIdentifier,
                        exportJob, request, session);
        TaskResult<ExportJob> taskResult = new TaskResult<ExportJob>();
        taskResult.setResultObject(resultingJob);
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // No validation
    }

}
