/*
 * Creates a new import job. It registers a job of class IMPORT through CreateJobTask, creates the
 * job's working directory from the returned job id via ImportTaskHelper, and returns an ImportJob
 * holding that id and the directory's absolute path. The job must be created first because its id
 * is what the working directory is created for.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobClass;
import com.weldero.server.job.task.CreateJobTask;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateImportJobTask extends TeamsTask<ImportJob>{

    private final static Log log = LogFactory.getLog(CreateImportJobTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    }

    @Override
	protected TaskResult<ImportJob> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		log.trace(">>CreateImportJobTask()");

		 // Create job
        CreateJobTask createJobTask = new CreateJobTask(null,null, JobClass.IMPORT);
        TaskResult<Long> taskResult = createJobTask.execute(request, session);
        
        Long jobId = taskResult.getResultObject();
        File workingDir = ImportTaskHelper.createImportWorkingDirectory(request, session, jobId);
		
		ImportJob importJob = new ImportJob();
		importJob.setRootContentDirectory(workingDir.getAbsolutePath());
        importJob.setImportJobId(new TeamsNumberIdentifier(jobId));

        TaskResult<ImportJob> result = new TaskResult<ImportJob>();
        result.setResultObject(importJob);
        
        log.trace("<<CreateImportJobTask()");
		return result;
	}
	

}
