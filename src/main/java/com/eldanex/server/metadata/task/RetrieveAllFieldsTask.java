/*
 * Loads every metadata field entity from the request's storage context and drops the ones
 * MetadataTaskUtils.filterEntities removes for this request and session. It then returns the
 * MetadataField of each remaining entity as an array. The task takes no parameters, so validation
 * does nothing. A null load and a null filter result both yield an empty array, never null.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveAllFieldsTask extends
        TeamsTask<MetadataField[]> {
    /** Class level logger. */
    private static final Log log = LogFactory
            .getLog(RetrieveAllFieldsTask.class);
    /**
     * Singleton helper held in a static field, so every instance of this task filters through the
     * same object.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils
    .getInstance();

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */
    @Override
    protected TaskResult<MetadataField[]> executeTask(final TaskRequest request,
            final SecuritySession session) throws BaseTeamsException {
        log.trace ( ">>executeTask()" );
        MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager
        .getInstance().retrieveAllFieldEntities(
                request.getStorageContext());
        // Filtering runs only when the store returned an array. The count before filtering is kept
        // so a shrink can be spotted; for example, 10 loaded and 7 kept triggers the warning.
        if (fieldEntities != null) {
            int noOfFields = fieldEntities.length;
            fieldEntities = metadataTaskUtils.filterEntities ( fieldEntities, request,session);
            if (fieldEntities == null
                    || (fieldEntities !=null && noOfFields != fieldEntities.length)) {
                log.warn("message.error.security.field.do-not-have-permission"+"User does not have permission to some restricted fields ");
            }
        }
        // A null array counts as zero here, so the copy loop below runs no times and callers get
        // an empty array instead of null.
        MetadataField[] fields = new MetadataField[fieldEntities == null ? 0 : fieldEntities.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fieldEntities[i].getMetadataField();
        }

        TaskResult<MetadataField[]> result = new TaskResult<MetadataField[]>();
        result.setResultObject(fields);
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
        return;
    }
}
