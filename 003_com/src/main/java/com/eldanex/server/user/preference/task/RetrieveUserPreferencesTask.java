/*
 * Returns every stored preference value of one user. The map from UserPreferenceStorageManager is
 * run through ValidateUserPreferencesTask, and that task's own TaskResult is handed back. Only the
 * user id is held, and it must be non-null.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve all the preferences for a given user
 */
public class RetrieveUserPreferencesTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

	private UserIdentifier _userId;

	public RetrieveUserPreferencesTask( UserIdentifier userId ) {
		_userId = userId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull( "userId", _userId );
	}
	
	/**
	 * User retrieveUserPreferences method of UserPreferenceStorageManager
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		assertParameterNotNull( "User Id ", _userId );
		Map<TeamsIdentifier,UserPreferenceValue> userPreference = UserPreferenceStorageManager.getInstance()
				.retrieveUserPreferences(_userId, request.getStorageContext());
	
		// Validate the retrieved preference values
		ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(userPreference, _userId);
		// No new TaskResult is built here; the one returned by the validation task is reused as
		// this task's result.
		TaskResult result = userPreferencesTask.executeTask(request, session);
		userPreference = (Map) result.getResultObject();
		
		// Writes back the same map object that was read from the result just above, so this step
		// leaves the result's content unchanged.
		result.setResultObject(userPreference);
		log.trace("<<executeTask()");
		return result;
	}
}
