/*
 * Retrieves user records for a list of login names through UserStorageManager. Unless
 * retrieveAllUsersForNonAdmin is set or the caller is a system administrator, the request is
 * narrowed to the caller's own login name. When that name is not in the list, the caller gets an
 * empty result instead.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTeamsUsersByLoginNameTask extends UserTask
{
	private static final Log log = LogFactory.getLog(RetrieveTeamsUsersByLoginNameTask.class);

	private String[] users;
	/**
	 * False by default; true lets non-administrators look up any listed login name.
	 */
	private boolean retrieveAllUsersForNonAdmin = false;


	public RetrieveTeamsUsersByLoginNameTask(String[] users)
	{
		this.users = users;
	}

	public RetrieveTeamsUsersByLoginNameTask(String[] users, boolean retrieveAllUsersForNonAdmin)
	{
		this.users = users;
		this.retrieveAllUsersForNonAdmin = retrieveAllUsersForNonAdmin;
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveTeamsUsersByLoginNameTask");

		assertParameterNotNull("Array of String loginNames", users);

		Set<String> loginNames = new HashSet<String>();
		// The set is only used for the membership test; the storage call still receives the users
		// array, duplicates included.
		loginNames.addAll(Arrays.asList(users));

		//Create a result object
		TaskResult taskResult = new TaskResult();

		//Non-administrators may only retrieve themselves
		if (!retrieveAllUsersForNonAdmin && !session.isSystemAdministrator())
		{
			// When the caller asks only for other users, the result comes back with no result
			// object and no result code set.
			if (!loginNames.contains(session.getLoginName()))
				return taskResult;

			// This overwrites the field, so ["alice","bob"] requested by non-administrator alice
			// becomes ["alice"], and a later run of the same instance keeps the narrowed array.
			users = new String[] {session.getLoginName()};
		}

		TeamsUser[] usersInfo = UserStorageManager.getInstance().
						retrieveTeamsUsersByLoginName(users, request.getStorageContext(),session);

		//Pack the result object
		taskResult.setResultObject(usersInfo);
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<RetrieveTeamsUsersByLoginNameTask");
		return taskResult;
	}
}
