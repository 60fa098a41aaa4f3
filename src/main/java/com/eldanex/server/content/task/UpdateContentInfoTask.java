/*
 * Saves changes to a caller-supplied list of ContentInfoEntity objects through
 * ContentInfoEntityStorageManager in one call. The list is set in the constructor, validated as
 * non-null and non-empty, and then passed on unchanged with the request's storage context.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Updates the provided list of <code>ContentInfoEntity</code> objects. 
 * 
 */
public final class UpdateContentInfoTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(UpdateContentInfoTask.class);

    /**
     * Holds the caller's list by reference, so any changes the caller makes to it before execution
     * are what gets updated.
     */
    private List<ContentInfoEntity> _contentEntityList = null;

    /**
     * Constructor that accepts a list of <code>ContentInfoEntity</code> objects to update
     */
    public UpdateContentInfoTask(List<ContentInfoEntity> contentEntityList) {
        // No copy is made and null is accepted here; validation rejects it later.
        _contentEntityList = contentEntityList;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // An empty list fails this check just as null does, so the storage manager is never called
        // with nothing to update.
        super.assertParameter("contentEntityList", //$NON-NLS-1$
                _contentEntityList != null && _contentEntityList.size() > 0,
                "ContentInfoEntity array cannot be null/empty"); //$NON-NLS-1$
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask"); //$NON-NLS-1$
        TaskResult result = new TaskResult();

        // Every entity in the list is passed in a single call, together with the request's storage
        // context.
        ContentInfoEntityStorageManager.getInstance().updateContentInfoEntities(_contentEntityList, 
                request.getStorageContext());

        log.trace("<<<ExecuteTask"); //$NON-NLS-1$

        // The result was created before the update and is returned without a result object set.
        return result;
    }
}
