/*
 * Fetches the mappings of one group in one tag mode by passing both filters to
 * EmbeddedMetadataConfigStorageManager and returning its list unchanged with result code 0. The
 * filters are fixed at construction and checked in validateRequestAndParameters: both non-null, a
 * non-empty group name and a tag mode of READ or WRITE. The delete task uses the same storage
 * query for its editability check.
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
 * Task to retrieve the list of {@link EmbeddedMetadataConfiguration}
 * objects from the database. The list retrieved would be limited by the filters set
 * by the caller when creating the task.
 */
public class RetrieveEmbeddedMetadataConfigsFilteredTask extends
                                                         TeamsTask<List<EmbeddedMetadataConfiguration>> {

    private static final Log log =
            LogFactory.
            getLog(RetrieveEmbeddedMetadataConfigsFilteredTask.class);

    /**
     * Both filters are set once in the constructor and passed unchanged to the storage query.
     */
    private String groupName = null;
    private String tagMode = null;

    /**
     * Constructor
     * @param groupName - The name of the group to filter by
     * @param tagMode - The tag mode to filter by
     */
    public RetrieveEmbeddedMetadataConfigsFilteredTask(String groupName,
                                                       String tagMode) {
        this.groupName = groupName;
        this.tagMode = tagMode;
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

        log.trace(">>>RetrieveEmbeddedMetadataConfigsFilteredTask");

        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations =
            null;
        // The storage manager's list is placed in the result as is, without copying or re-sorting.
        embeddedMetadataConfigurations =
                  EmbeddedMetadataConfigStorageManager.getInstance().
                  retrieveEmbeddedMetadataConfigurationsFiltered(groupName,
                                                                 tagMode,
                                                                 taskRequest.
                                                                 getStorageContext());

        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult =
            new TaskResult<List<EmbeddedMetadataConfiguration>>();
        taskResult.setResultObject(embeddedMetadataConfigurations);
        // Result code 0 is set explicitly on the result details.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<RetrieveEmbeddedMetadataConfigsFilteredTask");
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

        // Null checks precede the equals calls. The tag mode comparison is case-sensitive, so
        // "write" is rejected.
        assertParameterNotNull("groupName", groupName);
        assertParameterNotNull("tagMode", tagMode);
        assertParameter("groupName", !groupName.equals(""),
                        "Group name cannot be empty");
        assertParameter("tagMode", tagMode.equals("READ") ||
                        tagMode.equals("WRITE"),
                        "Tag Mode must either be READ or WRITE");
    }

}
