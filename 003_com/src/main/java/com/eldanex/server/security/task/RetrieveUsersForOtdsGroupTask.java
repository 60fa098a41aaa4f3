/*
 * Turns the members of an OTDS group into user identifiers. OtdsUtil supplies the login names for
 * the group id, a nested login-name lookup task maps them to TeamsUser records, and each record's
 * user id is added to the list that becomes the result object.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersByLoginNameTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.mediamanager.otds.OtdsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersForOtdsGroupTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveConfiguredOtdsDomainsTask.class);

	private String otdsGroupId = null;

	public RetrieveUsersForOtdsGroupTask(String otdsGroupId)
	{
		super();
		this.otdsGroupId = otdsGroupId;
	}

	@Override
	protected TaskResult<List<UserIdentifier>> executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveUsersForOtdsGroupTask.");


		List<String> userNames = OtdsUtil.retrieveUsersForOtdsGroup(otdsGroupId);
		List<UserIdentifier> userIds = new ArrayList<UserIdentifier>();
		// Skipping the lookup when there are no names means an empty group returns an empty list
		// with result code 0.
		if(userNames.size() > 0){
			//convert user names to user ids
			TeamsTask task = new RetrieveTeamsUsersByLoginNameTask(userNames.toArray(new String[0]));
			// The nested task runs with this task's request and session, so it uses the same
			// storage context and caller.
			TaskResult result = task.execute(request, session);
			// The cast requires that task's result object to be a TeamsUser array.
			TeamsUser[] usersInfo = (TeamsUser[])(TeamsUser[]) result.getResultObject();
			for(TeamsUser user : usersInfo)
			{
				userIds.add(user.getUserId());
			}
		}

		
		TaskResult<List<UserIdentifier>> taskResult = new TaskResult<List<UserIdentifier>>();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.setResultObject(userIds);

		log.debug("<<<RetrieveConfiguredOtdsDomains.");
		return taskResult;
	}

}
