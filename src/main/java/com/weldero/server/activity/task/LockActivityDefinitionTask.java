/*
 * Locks the latest version of an activity definition for the calling user. If another user already
 * holds the lock, an error is raised; if the caller already holds it, nothing is written;
 * otherwise the caller's user id and the locked flag are set and the definition is saved.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task Locks Activity Definition
 * 
 * 
 */
public class LockActivityDefinitionTask extends TeamsTask<Void> {

	private static final Log log = LogFactory
			.getLog(LockActivityDefinitionTask.class);
	/**
	 * Holds Activity Id
	 */
	private TeamsIdentifier activityId;

	/**
	 * Constructor which takes Activity Id as argument
	 * 
	 * @param activityId
	 */
	public LockActivityDefinitionTask(TeamsIdentifier activityId) {
		this.activityId = activityId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// A null id is rejected here; executeTask uses the id to look up the latest definition.
		super.assertParameterNotNull("activityId", activityId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask().. LockActivityDefinitionTask");
		// Expects a latest version to exist for the id, since the result is dereferenced without a
		// check.
		ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager
				.getInstance().retrieveLatestActivityDefinition(activityId,
						request.getStorageContext());
		if (activityDefinitionEntity.getActivityDefinition().isLocked()) {
			// Compares the stored lock owner with the session user; locking again by the same user
			// is a no-op with no update written.
			if (!activityDefinitionEntity.getLockedByUserId().equals(
					session.getUserId())) {
				throw new BaseTeamsException(
						ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_LOCK_FAILED,
						"Activity Definition is already locked by another user");
			} else {
				log.debug("Activity Definition id : "
						+ activityId.toString()
						+ " is already locked by the current logged in user");
			}
		} else {
			// The owner is stored on the entity and the flag on the definition, and both are saved
			// by the single update below.
			activityDefinitionEntity.setLockedByUserId(session.getUserId());
			activityDefinitionEntity.getActivityDefinition().setLocked(true);
			log.debug("Locking the activity definition id :"
					+ activityDefinitionEntity.getId().toString());
			ActivityStorageManager.getInstance().updateActivityDefinition(
					activityDefinitionEntity, request.getStorageContext());
		}
		log.trace("<<executeTask().. LockActivityDefinitionTask");
		return new TaskResult<Void>();
	}
}
