/*
 * Fetches the values of specific preferences for one user from the storage manager, passes the map
 * through ValidateUserPreferencesTask, and returns the map that task produces.
 * validateRequestAndParameters requires a non-empty id list. executeTask repeats only the null
 * checks before querying with the request's storage context.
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

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve preferences for a user based on a list of preference Ids.
 */
public class RetrieveUserPreferencesByIdTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);
 
   private List<TeamsIdentifier> _preferenceIdList;
	private UserIdentifier _userId;

	
	public RetrieveUserPreferencesByIdTask(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList) {
		_userId = userId;
		_preferenceIdList = preferenceIdList;
	}



	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull( "userId", _userId );
      // This is stricter than the other tasks here: an empty list is rejected as well as a null
      // one.
      super.assertListNotEmpty( "preferenceIdList", _preferenceIdList );
	}
	
	/**
	 * User retrieveUserPreferences method of UserPreferenceStorageManager
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		assertParameterNotNull( "List of Preference Ids ", _preferenceIdList );
		assertParameterNotNull( "User Id ", _userId );
		
		Map<TeamsIdentifier,UserPreferenceValue> userPreference = UserPreferenceStorageManager.getInstance().retrieveUserPreferencesById(_userId, 
		   _preferenceIdList, request.getStorageContext());			
      
		// Validate the retrieved preference values
		ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(userPreference, _userId); 
		// The validation task's result object replaces the fetched map, so the caller sees only
		// what that task returns. The cast to the raw Map performs no check on key or value types.
		userPreference = (Map) userPreferencesTask.executeTask(request, session).getResultObject();
		
		TaskResult result = new TaskResult();
		result.setResultObject(userPreference);
		log.trace("<<executeTask()");
		return result;
	}
}
