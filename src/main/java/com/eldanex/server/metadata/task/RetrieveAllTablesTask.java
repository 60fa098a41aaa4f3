/*
 * Reads all metadata table entities from the request's storage context and returns the
 * MetadataTable of each one as an array, in the order the store gives them. It needs no request
 * parameters, so validation is a no-op and the call goes straight to the storage manager
 * singleton.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataTableEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveAllTablesTask extends TeamsTask<MetadataTable[]> {

    private static final Log log = LogFactory.getLog(RetrieveAllTablesTask.class);
    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */
    @Override
    protected TaskResult<MetadataTable[]> executeTask(final TaskRequest request,
            final SecuritySession session) throws BaseTeamsException {
		log.trace ( ">>executeTask()" );
        // The request's storage context is handed to the storage manager unchanged; this task adds
        // no filtering, so every table the store returns is included.
        MetadataTableEntity[] tableEntities = MetadataEntityStorageManager
                .getInstance().retrieveAllMetadataTableEntities(
                        request.getStorageContext());
        // The result array is sized from the entity array, so entities and tables line up by
        // index; an empty store gives an empty array.
        MetadataTable[] tables = new MetadataTable[tableEntities.length];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = tableEntities[i].getTable();
        }
        TaskResult<MetadataTable[]> result = new TaskResult<MetadataTable[]>();
        result.setResultObject(tables);
		log.trace ( "<<executeTask()" );

        return result;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */
    @Override
    protected void validateRequestAndParameters(final TaskRequest request,
            final SecuritySession session) {
        // no-op
    }
}
