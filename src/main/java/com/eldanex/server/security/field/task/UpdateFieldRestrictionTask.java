/*
 * Stores a changed field restriction by handing the caller's object to the storage manager's
 * update call, along with the request's storage context and the session. Validation rejects a null
 * restriction, and the task returns an empty TaskResult.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates an existing field restriction
 */
public class UpdateFieldRestrictionTask extends TeamsTask {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory
			.getLog(UpdateFieldRestrictionTask.class);

	/**
	 * The input field restriction filed in from the caller
	 */
	private FieldRestriction fieldRestriction;

	/**
	 * Create the task with the passed parameters
	 * @param fieldRestriction the field restriction to update
	 */
	public UpdateFieldRestrictionTask(
			FieldRestriction fieldRestriction) {
		super();
		this.fieldRestriction = fieldRestriction;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only null is rejected here; the restriction's id and contents are not checked by this
		// task.
		super.assertParameterNotNull("Field Restriction", fieldRestriction);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>UpdateFieldRestrictionsTask");
		// The caller's object is passed on as it is, so its state when the task executes is what
		// gets written.
		FieldRestrictionStorageManager.getInstance().updateFieldRestriction(fieldRestriction, 
				request.getStorageContext(), session);
		log.debug("<<<UpdateFieldRestrictionsTask");
		// No result object is set, even though an update was performed.
		return new TaskResult();
	}
}
