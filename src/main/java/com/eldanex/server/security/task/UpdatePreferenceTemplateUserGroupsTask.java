package com.eldanex.server.security.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replaces a preference template's user groups, then drops cached preference data for every member
 * of the groups it had and of those it is given.
 */
public class UpdatePreferenceTemplateUserGroupsTask extends TeamsTask<Boolean> {

	private static final Log       log            = LogFactory.getLog(UpdatePreferenceTemplateUserGroupsTask.class);
	
	private TeamsNumberIdentifier[] _userGroupIds;
	private TeamsNumberIdentifier       _preferenceTemplateId;
	
	public UpdatePreferenceTemplateUserGroupsTask(TeamsNumberIdentifier preferenceTemplateId,TeamsNumberIdentifier[] userGroupIds){
		_userGroupIds = userGroupIds;
		_preferenceTemplateId = preferenceTemplateId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Only the template id is validated; a null group array passes here and fails in the task
		// below.
		this.assertParameterNotNull("preferenceTemplateId",_preferenceTemplateId);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)	throws BaseTeamsException 
	{
		log.debug("<<<UpdatePreferenceTemplateUserGroupsTask");
		// The groups assigned before the update are affected too: their members lose the template.
		List<TeamsNumberIdentifier> affectedGroupIds = SecurityStorageManager.getInstance().retrievePreferenceTemplateUserGroups(_preferenceTemplateId, request.getStorageContext());
		affectedGroupIds.addAll(Arrays.asList(_userGroupIds));
		// Storage is updated first so that users reloading preferences after the cache purge read
		// the new assignment.
		SecurityStorageManager.getInstance().updatePreferenceTemplateUserGroups(_preferenceTemplateId, _userGroupIds, request.getStorageContext());
		
		//clear the cached preference data of every user in the affected user groups.
		ArrayList<String> userIdList = new ArrayList<String>();
		// Users of the groups removed from the template and of the new group list are collected.
		for(TeamsNumberIdentifier uGrpId : affectedGroupIds)
		{
			// executeTask is called directly, so the nested task's parameter validation is
			// skipped; the result is cast to ArrayList.
			ArrayList<TeamsUser> users = (ArrayList<TeamsUser>) (new RetrieveUserGroupUsersTask(uGrpId).executeTask(request, session).getResultObject());
			log.trace("Updating preference value validation cache for user group users:" + uGrpId);			
			if (users != null && !users.isEmpty())
			{
				for(TeamsUser user : users)
				{
					// A user in two groups is added twice; the removal tolerates duplicates.
					userIdList.add(user.getUserId().asString());
				}
			}
		}
		// The removal is broadcast on the server topic so every node drops its copy, not just this
		// one.
		CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER, "USER_PREFERENCE_DATA", userIdList);  

		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// No result object is set, so callers get only the result code.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<UpdatePreferenceTemplateUserGroupsTask");
		return taskResult;
	}

}
