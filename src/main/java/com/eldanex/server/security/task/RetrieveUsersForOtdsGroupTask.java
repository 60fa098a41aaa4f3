/*
 * Returns the Teams user identifiers for the members of an OTDS group. OtdsUtil gives the group's
 * login names. Only if that list is non-empty are the names resolved to TeamsUser objects by
 * running RetrieveTeamsUsersByLoginNameTask with the same request and session. Each resolved
 * user's id is collected into the returned list. An empty group yields an empty list, and both
 * paths set result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.task.RetrieveTeamsUsersByLoginNameTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.mediamanager.otds.OtdsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Retrieves the ids of the users belonging to a given otds Group.</p>
 */
public class RetrieveUsersForOtdsGroupTask extends SecurityTask {
	/*****************************
	 * Static Vars 
	 *****************************/

	// Logging
	private static final Log log = LogFactory.getLog(RetrieveConfiguredOtdsDomainsTask.class);
	
	/*****************************
	 * Global Vars 
	 *****************************/
	
	private String                             otdsGroupId           = null;
	
	/*****************************
	 * Constructors 
	 *****************************/
	
	
	public RetrieveUsersForOtdsGroupTask(String groupId){
		// The group id is stored as given, with no check, and is used only in executeTask.
		otdsGroupId = groupId;
	}
	
	/*****************************
	 * Methods 
	 *****************************/
	
	/**
	 * <p>Execute the task, looking up the group's login names in OTDS and resolving them to Teams users.</p>
	 */
	@Override
	protected TaskResult<List<UserIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {		
		log.debug(">>>RetrieveUsersForOtdsGroupTask.");
		
		
		// The code calls size() on this list, so it relies on OtdsUtil returning a non-null list,
		// possibly empty.
		List<String> userNames = OtdsUtil.retrieveUsersForOtdsGroup(otdsGroupId);
		
		List<UserIdentifier> userIds = new ArrayList<UserIdentifier>();
		
		// With no login names, the Teams user lookup is skipped and the empty userIds list is
		// returned.
		if (userNames.size() > 0)
		{
			RetrieveTeamsUsersByLoginNameTask task = new RetrieveTeamsUsersByLoginNameTask(userNames.toArray(new String[]{}), true);
			// The nested task is started through execute, not executeTask, with the caller's
			// request and session.
			TaskResult result = task.execute(request, session);
			// The raw result object is cast to TeamsUser[], so the nested task must return an
			// array of that type.
			TeamsUser[] usersInfo =  (TeamsUser[])result.getResultObject();
			for(TeamsUser user : usersInfo)
			{
				// The returned ids follow the order of the usersInfo array.
				userIds.add(user.getUserId());
			}
		}
		
		// build the result and move on...
		TaskResult<List<UserIdentifier>> taskResult = new TaskResult<List<UserIdentifier>>();
		// Code 0 is set on every return path, whether or not any users were found.
		taskResult.getResultDetails().setResultCode(0);
		taskResult.setResultObject(userIds);
		log.debug("<<<RetrieveConfiguredOtdsDomains.");
		return taskResult;
	}
	
	
	
}
