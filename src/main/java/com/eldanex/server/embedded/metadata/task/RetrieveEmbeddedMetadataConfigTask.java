/*
 * Fetches embedded metadata configurations from the storage manager and wraps them in a task
 * result, narrowing the lookup by tag mode only when one was given at construction. Both lookups
 * use the request's storage context.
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

public class RetrieveEmbeddedMetadataConfigTask extends TeamsTask<List<EmbeddedMetadataConfiguration>> {

    private static final Log log = LogFactory.getLog(RetrieveEmbeddedMetadataConfigTask.class);

    /**
     * Stays null when the no-argument constructor is used, which selects the unfiltered lookup.
     */
    private String tagMode;

    public RetrieveEmbeddedMetadataConfigTask() {
    }

    public RetrieveEmbeddedMetadataConfigTask(String tagMode) {
        this.tagMode = tagMode;
    }

    /**
     * No checks are made here, so every request reaches executeTask.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<EmbeddedMetadataConfiguration>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>RetrieveEmbeddedMetadataConfigTask");
        // A null tagMode calls the context-only overload; any non-null value, including an empty
        // string, goes to the tag-mode overload instead.
        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = tagMode == null
                ? EmbeddedMetadataConfigStorageManager.getInstance().getEmbeddedMetadataConfigurations(request.getStorageContext())
                : EmbeddedMetadataConfigStorageManager.getInstance().getEmbeddedMetadataConfigurations(tagMode, request.getStorageContext());

        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = new TaskResult<>();
        // The list from storage is handed back as returned, with no copying or filtering.
        taskResult.setResultObject(embeddedMetadataConfigurations);
        log.trace("<<<RetrieveEmbeddedMetadataConfigTask");
        return taskResult;
    }

}
