/*
 * Removes a user's stored preference values for a list of ids through UserPreferenceStorageManager
 * and returns, as the result object, the ids the storage manager reports it could not remove.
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUserPreferenceValuesByIdTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(RemoveUserPreferenceValuesByIdTask.class);

	private UserIdentifier _userId;
	private List<TeamsIdentifier> _preferenceIdList;

	public RemoveUserPreferenceValuesByIdTask( UserIdentifier userId, List<TeamsIdentifier> preferenceIdList) {
	    _userId = userId;
	    _preferenceIdList = preferenceIdList;
	}

	/**
	 * Both the user and the id list must be non-null; an empty list passes this check and goes to
	 * the storage manager unchanged.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull( "userId", _userId );
		assertParameterNotNull( "preferenceIdList", _preferenceIdList );
	}
	
	/**
	 * Removes the user's preference values for the given ids and returns the ids that could not be removed.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RemoveUserPreferenceValuesByIdTask()");
		
		// The request's storage context is passed through as is, and nothing here catches an
		// exception from the storage call.
		List<TeamsIdentifier> failedIdList = UserPreferenceStorageManager.getInstance()
            .removeUserPreferenceValuesById(_userId, _preferenceIdList, request.getStorageContext());
		
	    TaskResult result = new TaskResult();
	    result.setResultObject(failedIdList);
		log.trace("<<RemoveUserPreferenceValuesByIdTask()");
		return result;
	}
}
