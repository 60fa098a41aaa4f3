/*
 * Unassigns every content item linked to a single entity id by handing that id to
 * ContentInfoEntityStorageManager. The id comes only from the constructor, is checked for null
 * during validation, and is then used once in executeTask.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Unassigns all content associated with the specified TeamsIdentifier. 
 * 
 */
public class UnassignContentTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(UnassignContentTask.class);

    /**
     * Set once by the constructor and never changed, so each task is bound to one entity.
     */
    private TeamsIdentifier _entityId;

    /**
     * Constructs a new UnassignContentTask object. 
     * 
     * @param entityId entity id to unassign content for
     */
    public UnassignContentTask(TeamsIdentifier entityId) {
        _entityId = entityId;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // A null id stops the task here, before executeTask would call asTeamsIdArray on it.
        super.assertParameterNotNull("entityId", _entityId);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");

        // Passes the id in the array form returned by asTeamsIdArray, together with the request's
        // storage context.
        ContentInfoEntityStorageManager.getInstance().unassignAllContentFromEntities(_entityId.asTeamsIdArray(), 
                request.getStorageContext());
        
        log.trace("<<executeTask()");
        // The result carries no data.
        return new TaskResult();
    }
}
