/*
 * Returns the preference values of one preference group for a user, read through the
 * UserPreferenceStorageManager singleton with the request's storage context. Unlike the other
 * retrieval tasks here, this task returns the map exactly as the storage manager produced it, with
 * no ValidateUserPreferencesTask pass.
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

public class RetrieveUserPreferencesGroupTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

	private UserIdentifier _userId;
	/**
	 * Identifies the group whose preferences are read. It is required, unlike the optional id list
	 * of RetrieveUserPreferenceDataTask.
	 */
	private TeamsIdentifier _preferenceGroupId;

	public RetrieveUserPreferencesGroupTask( UserIdentifier userId, TeamsIdentifier preferenceGroupId ) {
		_userId = userId;
		_preferenceGroupId = preferenceGroupId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull( "userId", _userId );
		super.assertParameterNotNull( "preferenceGroupId", _preferenceGroupId );
	}
	
	/**
	 * User retrieveUserPreferencesGroup method of UserPreferenceStorageManager
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		assertParameterNotNull( "User Id ", _userId );
		// Both ids are checked again inside the execution path, after validateRequestAndParameters
		// has already checked them.
		assertParameterNotNull( "User Preference Group Id ", _preferenceGroupId );
		
		// Whatever the manager returns, including null, becomes the result object unchanged.
		Map<TeamsIdentifier,UserPreferenceValue> userPreference = UserPreferenceStorageManager.getInstance().retrieveUserPreferencesGroup(_userId, _preferenceGroupId, request.getStorageContext());

		TaskResult result = new TaskResult();
		result.setResultObject(userPreference);
		log.trace("<<executeTask()");
		return result;
	}
}
