/*
 * Fetches the field value mappings tied to one field ID through
 * EmbeddedMetadataConfigStorageManager and returns that list as the result with code 0. The ID is
 * fixed at construction. validateRequestAndParameters requires it to be non-null and non-empty,
 * and it is passed to the storage query unchanged.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve all the field value mappings for a specified field ID
 * from the database.
 */
public class RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask extends
                                                           TeamsTask<List<EmbeddedMetadataConfiguration>> {

    
    private static final Log log =
        LogFactory.
        getLog(RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask.class);

    /**
     * The only filter; it is passed unchanged to the storage query.
     */
    private String fieldId = null;

    /**
     * Constructor
     * @param fieldId - The field ID to filter by
     */
    public RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<EmbeddedMetadataConfiguration>>
    executeTask(TaskRequest taskRequest, SecuritySession securitySession)
        throws BaseTeamsException {

        log.trace(">>>RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask");

        // Whatever list the storage manager returns is placed in the result without copying or
        // further filtering.
        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations =
            EmbeddedMetadataConfigStorageManager.getInstance().
            retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId(fieldId,
                                                                      taskRequest.
                                                                      getStorageContext());
        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult =
            new TaskResult<List<EmbeddedMetadataConfiguration>>();
        taskResult.setResultObject(embeddedMetadataConfigurations);
        // Result code 0 is set explicitly on the result details.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask");
        return taskResult;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void
    validateRequestAndParameters(TaskRequest taskRequest,
                                 SecuritySession securitySession)
        throws BaseTeamsException {

        // The null check comes before equals so the empty-string test runs on a non-null value. A
        // string of spaces is not empty and passes.
        assertParameterNotNull("fieldId", fieldId);
        assertParameter("fieldId", !fieldId.equals(""),
                        "Field ID cannot be empty");
    }

}
