/*
 * Returns the user groups that _userId belongs to through a single UserStorageManager call,
 * optionally narrowed to the given group ids and with an ownership type passed along.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This Task retrieves all userGroups of which users is a member. It also filter the result based on
 * optional userGroupIds parameter
 */
public class RetrieveUsersUserGroupsTask extends UserTask
{
	private static final Log log = LogFactory.getLog(RetrieveUsersUserGroupsTask.class);
	
	private UserIdentifier _userId;
	private TeamsNumberIdentifier[] _userGroupIds;
	/**
	 * "PUBLIC" only survives with the one-argument constructor; the three-argument constructor
	 * overwrites it, even with null.
	 */
	private String _ownershipType = "PUBLIC";

	public RetrieveUsersUserGroupsTask(UserIdentifier userId, TeamsNumberIdentifier[] userGroupIds, String ownershipType)
	{
		_userId = userId;
		_userGroupIds = userGroupIds;
		_ownershipType = ownershipType;
	}

	/**
	 * Leaves _userGroupIds null, so no group-id filter is passed to the storage call.
	 */
	public RetrieveUsersUserGroupsTask(UserIdentifier userId)
	{
		_userId = userId;
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		// The id is checked when the task runs rather than in the constructor, so a null id only
		// fails at execution time.
		assertParameterNotNull("User Identifier", _userId);

		UserGroup[] usrGroup = UserStorageManager.getInstance().retrieveUsersUserGroups(_userId,
				_userGroupIds, request.getStorageContext(), session, _ownershipType);

		TaskResult taskResult = new TaskResult();
		taskResult.setResultObject(usrGroup);
		// Result code 0 is set, and the group array is returned exactly as the storage manager
		// supplies it.
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<executeTask()");
		return taskResult;
	}

}
