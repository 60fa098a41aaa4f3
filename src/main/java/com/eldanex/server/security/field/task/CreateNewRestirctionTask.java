/*
 * Creates one new field restriction and returns the identifier the storage manager assigns to it.
 * The restriction comes in through the constructor. executeTask fills any missing create and
 * update dates with the current time, and any missing creator or updater with the session's login
 * name. It then passes the restriction to FieldRestrictionStorageManager and wraps the returned id
 * with FieldRestrictionUtils.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateNewRestirctionTask extends TeamsTask<TeamsNumberIdentifier> {

	private static final Log log = LogFactory
			.getLog(CreateNewRestirctionTask.class);

	/**
	 * executeTask writes the defaulted audit fields into this same object, so the caller's
	 * reference sees them after the task runs.
	 */
	private FieldRestriction fieldRestriction;

	public CreateNewRestirctionTask(FieldRestriction fr) {
		this.fieldRestriction = fr;
	}

	/**
	 * Accepts every request without checking the restriction.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<TeamsNumberIdentifier> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>CreateNewRestirctionTask");

		// Each audit field is filled only when it is null, so values the caller set are kept. The
		// two dates come from separate Date objects and can differ by a few milliseconds.
		if (fieldRestriction.getCreateDate() == null) {
			fieldRestriction.setCreateDate(new Date());
		}
		if (fieldRestriction.getLastUpdateDate() == null) {
			fieldRestriction.setLastUpdateDate(new Date());
		}
		if (fieldRestriction.getCreatedBy() == null) {
			fieldRestriction.setCreatedBy(session.getLoginName());
		}
		if (fieldRestriction.getLastUpdatedBy() == null) {
			fieldRestriction.setLastUpdatedBy(session.getLoginName());
		}

		// The audit fields are complete by this point, so storage receives a restriction whose
		// creator and dates are set.
		TeamsNumberIdentifier id = FieldRestrictionStorageManager.getInstance()
				.createNewRestrictionForField(fieldRestriction,
						request.getStorageContext(), session);

		log.debug("<<<CreateNewRestirctionTask");
		return FieldRestrictionUtils.createTaskResult(id);
	}
}
