/*
 * Deletes all mappings of one group in one tag mode. It first loads the group's mappings through
 * EmbeddedMetadataConfigStorageManager and refuses the whole deletion if any of them is not
 * editable. It then deletes the group and drops the cached mappings so that later reads reload
 * them. Success returns TRUE; a refusal is a BaseTeamsException.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.cache.CacheManager;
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
 * Deletes a specified {@link EmbeddedMetadataConfiguration}
 * group. The group is specified by its name
 */
public class DeleteEmbeddedMetadataConfigGroupTask extends TeamsTask<Boolean> {

    private static final Log log =
            LogFactory.getLog(DeleteEmbeddedMetadataConfigGroupTask.class);

    /**
     * Group name and tag mode together identify what is deleted; both are used for the editability
     * check and for the delete call.
     */
    private String groupName = null;
    private String tagMode = null;

    /**
     * Constructor
     * @param groupName - The name of the group to delete
     * @param tagMode - If it is a READ or a WRITE group
     */
    public DeleteEmbeddedMetadataConfigGroupTask(String groupName, String tagMode) {
        this.groupName = groupName;
        this.tagMode = tagMode;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Boolean>
    executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>>DeleteEmbeddedMetadataConfigGroupTask");

        // check that the group is editable before deleting
        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations =
                            (EmbeddedMetadataConfigStorageManager.getInstance()).
                                retrieveEmbeddedMetadataConfigurationsFiltered(groupName, tagMode, taskRequest.getStorageContext());
        // One non-editable mapping blocks the entire group. If the filter returns no mappings, the
        // loop does nothing and the delete call still runs.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration: embeddedMetadataConfigurations) {
            if (!embeddedMetadataConfiguration.isEditable()) {
                throw new BaseTeamsException ("message.error.cannot.edit.non.editable.mappings" ,
                                "Cannot delete default mapping group "+ groupName);
            }
        }

        // delete the mappings
        EmbeddedMetadataConfigStorageManager.getInstance().
                deleteEmbeddedMetadataConfigurationGroup(groupName, tagMode,
                                                         taskRequest.
                                                         getStorageContext());
        // remove enhanced embedded metadata mappings from the cache
        CacheManager.getInstance().removeCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");

        // Always TRUE; problems are reported only through exceptions.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(Boolean.TRUE);

        log.trace("<<<DeleteEmbeddedMetadataConfigGroupTask");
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

        // Both null checks come before the equals calls on the same fields. The tag mode must be
        // exactly "READ" or "WRITE", matched case-sensitively.
        assertParameterNotNull("groupName", groupName);
        assertParameterNotNull("tagMode", tagMode);
        assertParameter("groupName", !groupName.equals(""),
                        "Group Name cannot be empty");
        assertParameter("tagMode", tagMode.equals("READ") ||
                        tagMode.equals("WRITE"),
                        "tagMode must either be READ or WRITE");
    }

}
