/*
 * Looks up one metadata table by an id fixed when the task is built, and hands it back inside a
 * task result. The base task class drives the work. The empty validation step accepts any request.
 * The execute step then takes the storage context from the request, asks the storage manager
 * singleton for the entity with that id, and stores what its getTable call returns as the result
 * object.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataTableEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve a MetadataTable from the database.
 */
public final class RetrieveTableTask extends TeamsTask<MetadataTableEntity> {
    private static final Log log = LogFactory
            .getLog(RetrieveTableTask.class);

    /**
     * Set once in the constructor and read only by the execute step, so every run of one task asks
     * for the same table.
     */
    private TeamsIdentifier _tableId;

    /**
     * Construct the task for the given metadata table id.
     * 
     * @param tableId
     */
    public RetrieveTableTask(TeamsIdentifier tableId) {
        this._tableId = tableId;
    }

    /**
     * No additional validation is performed.
     * 
     * @param request
     * @param session
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) {

    }

    /**
     * Retrieve the metadata table with the configured id.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult<MetadataTableEntity> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        TaskResult result = new TaskResult();

        // Any exception from the lookup leaves this method, which declares BaseTeamsException, so
        // no result is returned in that case.
        result
                .setResultObject(com.eldanex.server.metadata.entity.MetadataEntityStorageManager
                        .getInstance().retrieveMetadataTableEntityById(
                                request.getStorageContext(), _tableId)
                        .getTable());

        log.trace("<<executeTask()");

        return result;
    }
}
