/*
 * Finds the ids of the field restrictions that apply to one user by going through that user's
 * groups. It runs RetrieveUsersUserGroupsTask with the same request and session, collects the id
 * of each returned group, and asks the storage manager for the restriction ids mapped to those
 * groups. Only the user id is validated.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;
import com.eldanex.server.user.task.RetrieveUsersUserGroupsTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFieldRestrictionIdsForUserTask extends TeamsTask<List<TeamsNumberIdentifier>>
{

	private static final Log log = LogFactory.getLog(GetFieldRestrictionIdsForUserTask.class);
	
	private UserIdentifier userId;
	
	public GetFieldRestrictionIdsForUserTask(UserIdentifier userId)
	{
		this.userId = userId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("User Id", userId);
	}

	@Override
	protected TaskResult<List<TeamsNumberIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>GetFieldRestrictionIdsForUserTask");
		

		RetrieveUsersUserGroupsTask retrieveGroupTask = new RetrieveUsersUserGroupsTask(userId);
		TaskResult groupResult = retrieveGroupTask.execute(request, session);
		// The nested task's result object is cast to an array of UserGroup; the loop below reads
		// its length, so the task must return an array, which may be empty.
		UserGroup[] userGroups = (UserGroup[]) groupResult.getResultObject();
		
		// Capacity matches the group count, and order is kept: a user in groups 3 and 8 produces
		// [3, 8].
		List<TeamsNumberIdentifier> groupIds = new ArrayList<TeamsNumberIdentifier>(userGroups.length);
		for(UserGroup group : userGroups){
			groupIds.add(group.getId());
		}
		

		// All group ids go to storage in one call; this task does not remove a restriction id that
		// several groups share.
		List<TeamsNumberIdentifier> restrIds = FieldRestrictionStorageManager.getInstance().getFieldRestrictionIdsForUsrgrps(groupIds, request.getStorageContext(), session);
		
		log.debug("<<<GetFieldRestrictionIdsForUserTask");
		return FieldRestrictionUtils.createTaskResult(restrIds);
	}
	
}
