/*
 * Deletes the working directory that an import job used. The task looks up the named content areas
 * through GetNamedContentAreasMapTask, takes the import working area entry, and builds a
 * subdirectory path named after the job id string. Both the area path and the job id segment go
 * through FilenameConflictUtils path checks before the File is built. A directory that does not
 * exist is only logged, and a failed delete is logged as a warning rather than thrown, so in both
 * cases the task returns an empty result.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * TASK to delete import working directories
 *
 */
public class RemoveImportWorkingDirectoryTask extends TeamsTask
{

    private static final Log log = LogFactory
            .getLog(RemoveImportWorkingDirectoryTask.class);

    /**
     * Job whose directory is removed; its string form becomes the subdirectory name under the
     * import working area.
     */
    private TeamsNumberIdentifier _importJobId;

    public RemoveImportWorkingDirectoryTask(TeamsNumberIdentifier jobId)
    {
        _importJobId = jobId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // executeTask calls asString() on the job id, so a null id is rejected here with a
        // parameter error.
        super.assertParameterNotNull("jobId", _importJobId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // get import working area from content area
        Map<String, String> namedAreaMap = (Map) new GetNamedContentAreasMapTask()
                .execute(request, session).getResultObject();
        String importDir = namedAreaMap.get("IMPORT_WORKING_AREA");
        
        // Without the import working area there is no base path, so the task stops with a
        // configuration error before any path is built.
        if(importDir == null)
        {
            throw new BaseTeamsException("message.error.common.invalid-configuration", "Invalid named area configuration: could not find the import working area");
        }
        
        // get working directory
        File workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(importDir), FilenameConflictUtils.validateFilenameForPathTraversal(_importJobId.asString()));

        // remove working directory
        if (workingDir.exists())
        {
            if (log.isDebugEnabled())
                log.debug("Deleting working directory "
                        + workingDir.getAbsolutePath());
            
            try
            {
                // deleteDirectory removes the directory together with all of its contents.
                FileUtils.deleteDirectory(workingDir);
            }
            catch (IOException e)
            {
                // The failure is logged with its stack trace and then swallowed, so callers get
                // the same empty result as after a successful delete and the directory may still
                // be present.
                log.warn("Unable to remove import working directory " + workingDir.getAbsolutePath() + ": " + e, e);
            }
        }
        else
        {
            if (log.isDebugEnabled())
                log.debug("Working directory " + workingDir.getAbsolutePath() 
                        + " does not exist");
        }
        
        log.trace("<<executeTask()");
        
        // The result carries no object; callers learn only that the task completed without a
        // configuration error.
        return new TaskResult();
    }

}
