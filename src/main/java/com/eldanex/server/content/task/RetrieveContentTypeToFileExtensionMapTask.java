/*
 * Looks up the map from content type to its file extensions for the request's storage context and
 * returns it as the task result. The lookup goes through the ContentStorageManager singleton, and
 * the task adds only debug logging around it.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContentTypeToFileExtensionMapTask extends
		TeamsTask<Map<String, List<String>>> {

	private static final Log log = LogFactory
			.getLog(RetrieveContentTypeToFileExtensionMapTask.class);

	/**
	 * The task takes no parameters of its own, so there is nothing to validate.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<Map<String, List<String>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>RetrieveContentTypeToFileExtensionMapTask");
		// The storage context carried by the request decides which mapping is returned.
		Map<String, List<String>> map = ContentStorageManager.getInstance()
				.retrieveContentTypeToFileExtensionMap(
						request.getStorageContext());
		TaskResult<Map<String, List<String>>> taskResult = new TaskResult<Map<String, List<String>>>();
		taskResult.setResultObject(map);
		log.debug("<<<RetrieveContentTypeToFileExtensionMapTask");
		return taskResult;
	}

}
