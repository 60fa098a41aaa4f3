/*
 * Returns the names of all stored field restrictions. They are read through the storage manager's
 * singleton with the request's storage context and wrapped into a task result by
 * FieldRestrictionUtils. The task takes no parameters, so any request runs it.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllFieldRestrictionNamesTask extends TeamsTask<List<String>> {

	private static final Log log = LogFactory
			.getLog(GetAllFieldRestrictionNamesTask.class);

	/**
	 * Nothing is held to validate, so this accepts every call.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<List<String>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>GetAllFieldRestrictionNamesTask");

		// The list is passed on as the storage manager returns it, with no sorting or filtering
		// here.
		List<String> restr = FieldRestrictionStorageManager.getInstance()
				.getAllFieldRestrictionNames(request.getStorageContext());

		log.debug("<<<GetAllFieldRestrictionNamesTask");
		return FieldRestrictionUtils.createTaskResult(restr);

	}
}
