/*
 * Fetches a single metadata category by the identifier given at construction and returns its
 * MetadataCategory in the task result. The lookup goes through the storage manager singleton with
 * the request's storage context. Validation is a no-op, so the identifier reaches the storage
 * manager unchecked.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveCategoryTask extends TeamsTask<MetadataCategory> {
    /** The logger. */
    private static final Log LOGGER = LogFactory
            .getLog(RetrieveCategoryTask.class);

    /**
     * Identifier of the category to load, set once in the constructor.
     */
    private TeamsIdentifier _categoryId;

    public RetrieveCategoryTask(final TeamsIdentifier categoryId) {
        _categoryId = categoryId;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */

    @Override
    protected TaskResult<MetadataCategory> executeTask(
            final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
        LOGGER.trace (">>executeTask()");

        TaskResult<MetadataCategory> result = new TaskResult<MetadataCategory>();
        // getCategory is called directly on what retrieveCategoryEntityById returns. If that is
        // null, a NullPointerException is thrown here instead of a null result being returned.
        result.setResultObject(MetadataEntityStorageManager.getInstance()
                .retrieveCategoryEntityById(request.getStorageContext(),
                        _categoryId).getCategory());

        LOGGER.trace ("<<executeTask()");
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
