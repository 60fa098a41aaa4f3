/*
 * Undeletes UOI versions in two steps. It first runs a retrieve task against the injected
 * UoiManagement with the same request and session. It then hands that task's result object to the
 * legacy undelete task and returns that task's result.
 */
package com.eldanex.server.asset.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.legacy.task.LegacyUndeleteUoisTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

public class UnDeleteUoisVersionsTask extends TeamsTask<UoiManagement>
{
    /**
     * 
     * Logger
     */
    private static final Log log = LogFactory.getLog(UnDeleteUoisVersionsTask.class);
    
    // ================================
    // Members
    // ================================
    private UoiManagement _uoiManagement;

    // ================================
    // Constructors
    // ================================    
    public UnDeleteUoisVersionsTask(UoiManagement uoiManagement)
    {
        // Stored once and reused on every executeTask call to build the retrieve task.
        _uoiManagement = uoiManagement;
    }

    // ================================
    // Protected methods
    // ================================    
    @Override
    protected TaskResult<UoiManagement> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>executeTask()");
        
        // Get the uoi information of all deleted versions
        RetrieveUoisVersionsTask retrTask = new RetrieveUoisVersionsTask(_uoiManagement);
        // If retrieval throws, the exception propagates before the undelete task is built, so
        // nothing is undeleted.
        TaskResult<UoiManagement> retrResult = retrTask.execute(request, session);

        // Undelete all the versions
        LegacyUndeleteUoisTask task = new LegacyUndeleteUoisTask(retrResult.getResultObject());
        // The same request and session reach both tasks.
        return task.execute(request, session);
    }

    /**
     * Makes no checks here, so every request and session pass this step.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {
    }

}
