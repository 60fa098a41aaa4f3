package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server task that releases the lock on one facet configuration, identified by the id given at
 * construction. Only system administrators may run it.
 */
public final class UnlockFacetConfigurationTask extends TeamsTask {

    /** The logger object for the UnlockFacetConfigurationTask class*/
    private static final Log log = LogFactory.getLog(UnlockFacetConfigurationTask.class);

    private TeamsNumberIdentifier configId;

    public UnlockFacetConfigurationTask(TeamsNumberIdentifier configId) {
        setFacetConfigurationId(configId);
    }

    /**
     * Task validation routine, to validate any parameters associated with the task, as well as its execution.
     * @param taskRequest representing the object which contains parameters pertaining to the request.
     * @param sessionInfo representing the session's security information
     * @throws BaseTeamsException when there is an error validating the task
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession sessionInfo) throws BaseTeamsException {
        // Checked at validation rather than in the constructor, because the id can also be set or
        // cleared later through the setter.
        if (this.configId == null) {
            throw new IllegalArgumentException("Cannot unlock with null configId");
        }
        // A non-administrator session fails with a message key that the caller can localise.
        if (sessionInfo.isSystemAdministrator() == false) {
            throw new BaseTeamsException("message.error.facetconfig.not.system.admin",
                "this method restricted to system administrators");
        }
    }

    /**
     * Task execution entry point: <br>
     * Unlocks the FacetConfiguration stored in the database.
     *
     * @param taskRequest representing the object which contains parameters pertaining to the request.
     * @param sessionInfo representing the session's security information
     * @throws BaseTeamsException when there is an error executing the task
     * @return the executed results as a result object
     */
    @Override
    @SuppressWarnings({"unchecked"})
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession sessionInfo) throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context  = taskRequest.getStorageContext();

        // The result carries no object; success is shown only by the absence of an exception.
        TaskResult taskResult = new TaskResult();

        // The storage manager does the unlock with the request's storage context, so it runs in
        // the caller's transaction scope.
        storageManager.unlockFacetConfiguration(this.configId, context, sessionInfo);

        return taskResult;

    }

    public void setFacetConfigurationId(TeamsNumberIdentifier configId) {
        this.configId = configId;
    }


}
