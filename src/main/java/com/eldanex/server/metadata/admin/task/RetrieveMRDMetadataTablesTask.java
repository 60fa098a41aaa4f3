package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves the potential metadata tables of the MRD store as an array
 */
public class RetrieveMRDMetadataTablesTask extends TeamsTask<DatabaseTable[]> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDMetadataTablesTask.class);

    // serves as a flag to determine if we should refresh the cache
    private boolean _forceRefreshCache = true; 

    /**
     * The flag is handed to the delegate task on each run; the no-argument constructor leaves it
     * true, so a refresh is the default.
     */
    public RetrieveMRDMetadataTablesTask(boolean forceRefreshCache) {
        _forceRefreshCache = forceRefreshCache; 
    }

    public RetrieveMRDMetadataTablesTask() {

    }

    @Override
    protected TaskResult<DatabaseTable[]> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        // create the returning object
        TaskResult<DatabaseTable[]> result = new TaskResult<DatabaseTable[]>();

        // delegate to the task that retrieves all potential metadata tables
        RetrieveAllPotentialMetadataTablesTask potentialMetaTableTask = new RetrieveAllPotentialMetadataTablesTask(_forceRefreshCache);

        // set the result as the array
        List<DatabaseTable> tables = (List)potentialMetaTableTask.execute(request, session).getResultObject();

        // A null list from the delegate leaves the result object unset, while an empty list still
        // gives a zero-length array.
        if (tables != null) {
            result.setResultObject(tables.toArray(new DatabaseTable[tables.size()])); 
        }

        log.trace("<<executeTask()"); 
        // return the result
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }


}
