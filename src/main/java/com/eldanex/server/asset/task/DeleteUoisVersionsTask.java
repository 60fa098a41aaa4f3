package com.eldanex.server.asset.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.legacy.task.LegacyDeleteUoisTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

/**
 * Retrieves the versions of the given UOIs and deletes them through the legacy delete task.
 */
public class DeleteUoisVersionsTask extends TeamsTask<UoiManagement> {

	/**
	 * Logger for this task's entry trace.
	 */
	private static final Log log = LogFactory.getLog(DeleteUoisVersionsTask.class);
	
    private UoiManagement _uoiManagement;

    /**
     * Builds a task to delete the versions of the given UOIs.
     *
     * @param uoiManagement the UOIs to delete
     */
    public DeleteUoisVersionsTask(UoiManagement uoiManagement) {
        _uoiManagement = uoiManagement;
    }

    @Override
    protected TaskResult<UoiManagement> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	log.debug(">>executeTask()");
    	
    	// call the RetrieveUoisVersionsTask run method to hydrate the uois
    	RetrieveUoisVersionsTask retrTask = new RetrieveUoisVersionsTask(_uoiManagement);
    	
    	// The versions are retrieved first so the legacy task receives the hydrated UOIs rather
    	// than the bare input.
    	TaskResult<UoiManagement> retrResult = retrTask.execute(request, session);
    	
        LegacyDeleteUoisTask task = new LegacyDeleteUoisTask(retrResult.getResultObject());
        // The legacy task's result is returned directly as this task's result.
        TaskResult<UoiManagement> result = task.execute(request, session);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
    }
}
