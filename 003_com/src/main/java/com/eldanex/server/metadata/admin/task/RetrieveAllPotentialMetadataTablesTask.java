/*
 * Answers a request for the database tables that metadata administration can work with by asking
 * the storage manager singleton for them, using the request's storage context, and handing the
 * list back in a task result. Request validation is empty, so the task needs nothing from the
 * request except its storage context.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simply retrieves all the potential tables that the user
 * can work with from the database.
 */
public class RetrieveAllPotentialMetadataTablesTask extends TeamsTask
{

    private static final Log log = LogFactory.getLog(RetrieveAllPotentialMetadataTablesTask.class);

    /**
     * Delegates to the storage layer to get the work done.
     *
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<DatabaseTable>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask");

        // The storage context from the request decides where the storage manager reads. The list
        // is passed on as returned, with no filtering, sorting or checks here, and any exception
        // from the call propagates unchanged because nothing here catches it.
        List<DatabaseTable> tableList = MetadataAdminStorageManager.getInstance().getAllMetadataTables(
                request.getStorageContext());

        TaskResult<List<DatabaseTable>> result = new TaskResult<List<DatabaseTable>>();
        // The list is set as the result object directly rather than through the admin utility
        // helper.
        result.setResultObject(tableList);

        log.trace("<<<ExecuteTask");

        return result;
    }

    /**
     * No validation is performed.
     *
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }
}
