/*
 * Deletes UoI versions in two steps: RetrieveUoisVersionsTask gathers the versions for the given
 * UoiManagement, and its result object goes to LegacyDeleteUoisTask with the "SEL_DEL" mode.
 */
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

public class ContentDeleteUoisVersionsTask extends TeamsTask<UoiManagement> {
	@SuppressWarnings("hiding")
	private static final Log log = LogFactory.getLog(ContentDeleteUoisVersionsTask.class);


	/**
	 * The UoiManagement whose versions are looked up; it is kept exactly as the caller passed it.
	 */
	private UoiManagement _uoiManagement;

	public ContentDeleteUoisVersionsTask(UoiManagement uoiManagement){
		_uoiManagement = uoiManagement;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
		// nothing to validate
	}

	@Override
	protected TaskResult<UoiManagement> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>executeTask()");

		RetrieveUoisVersionsTask retrTask = new RetrieveUoisVersionsTask(_uoiManagement);

		TaskResult<UoiManagement> retrResult = retrTask.execute(request, session);

		// The retrieval's result object is passed straight to the legacy delete, with the same
		// "SEL_DEL" mode that the asset version deletion uses.
		LegacyDeleteUoisTask task = new LegacyDeleteUoisTask(retrResult.getResultObject(), "SEL_DEL");

		// The legacy delete task's result is returned unchanged as this task's result.
		return task.execute(request, session);
	}
}
