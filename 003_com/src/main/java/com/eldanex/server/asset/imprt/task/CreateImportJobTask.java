/*
 * Starts a new import job. It takes the next number from the SYS_SEQ sequence on the request's
 * JDBC connection and has ImportTaskHelper create a working directory for that number. It returns
 * an ImportJob holding the directory's absolute path and the number as its import job id; no
 * parameters are validated.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateImportJobTask extends TeamsTask<ImportJob>
{
    private static final Log log = LogFactory.getLog(CreateImportJobTask.class);

    @Override
    protected TaskResult<ImportJob> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>CreateImportJobTask()");
        }

        // The sequence value becomes the job id, so each call gets a new id and a working
        // directory of its own.
        long jobId = SequenceUtil.getNextValueInSequence("SYS_SEQ", request.getStorageContext().getJDBCConnection());

        File workingDir = ImportTaskHelper.createImportWorkingDirectory(request, session, jobId);

        ImportJob job = new ImportJob();
        // The absolute path is stored so later steps do not depend on the process's current
        // directory.
        job.setRootContentDirectory(workingDir.getAbsolutePath());
        job.setImportJobId(new TeamsNumberIdentifier(jobId));
        
        TaskResult<ImportJob> result = new TaskResult<ImportJob>();
        result.setResultObject(job);
        
        if (log.isTraceEnabled())
        {
            log.trace("<<CreateImportJobTask()");
        }
        
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // nothing to validate
    }
}
