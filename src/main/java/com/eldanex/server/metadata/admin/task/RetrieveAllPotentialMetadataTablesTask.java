/*
 * Returns the metadata table list from the CacheManager region "METADATA_INFO" under the key
 * "DATABASE_TABLES_INFO". It reloads the list from MetadataAdminStorageManager and stores it back
 * when the entry is missing or empty, or when a refresh is forced. The task extends the raw
 * TeamsTask type, so the list's element type is enforced only by the casts here.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.cache.CacheManager;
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
 * Task to provide a list of potential metadata tables, cached between calls.
 */
public class RetrieveAllPotentialMetadataTablesTask
    extends TeamsTask
{

    private static final Log log = LogFactory.getLog(RetrieveAllPotentialMetadataTablesTask.class);
    /**
     * Defaults to false; only the one-argument constructor sets it, and true makes every run
     * bypass the cache.
     */
    private boolean forceRefreshCache = false;

    public RetrieveAllPotentialMetadataTablesTask()
    {
        super();
        //Nothing to do.  Use the default initalizations
    }

    public RetrieveAllPotentialMetadataTablesTask(boolean forceRefreshCache)
    {
        super();
        this.forceRefreshCache = forceRefreshCache;
    }

    @Override
    protected TaskResult<List<DatabaseTable>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask");

        // The cast is unchecked; a cached value that is not a List would throw ClassCastException
        // here.
        List<DatabaseTable> tableList = (List<DatabaseTable>) CacheManager.getInstance().getCachedObject(
                "METADATA_INFO", "DATABASE_TABLES_INFO");
        // An empty cached list counts as a miss, so when storage has no tables, every call queries
        // storage again.
        if (forceRefreshCache || tableList == null || tableList.isEmpty())
        {
            log.trace("Database table information not found in cache. Querying the server for information...");
            //Build up the cache again
            tableList = MetadataAdminStorageManager.getInstance().getAllMetadataTables(request.getStorageContext());
            // The freshly loaded list replaces the cache entry, whatever it contains.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    "DATABASE_TABLES_INFO", tableList);
        }

        TaskResult<List<DatabaseTable>> result = new TaskResult<List<DatabaseTable>>();
        result.setResultObject(tableList);
        log.trace("<<<ExecuteTask");
        return (result);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //No validations to perform.
    }
}
