/*
 * Works out a user's field restriction ids in two stages. First it asks the metadata storage for
 * the restricted-field map, and only the map's emptiness is used here. Otherwise it fetches the
 * user's groups through RetrieveUsersUserGroupsTask and passes all of their ids to the field
 * restriction storage manager in one call. Both outcomes are wrapped by
 * FieldRestrictionUtils.createTaskResult.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;
import com.eldanex.server.user.task.RetrieveUsersUserGroupsTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Given a user id, this task looks up the field restriction ids assigned to the user groups the user belongs to.
 * If no fields are restricted at all, an empty list is returned.
 */
public class GetFieldRestrictionIdsForUserTask extends TeamsTask<List<TeamsNumberIdentifier>> 
{
	private static final Log log = LogFactory.getLog(GetFieldRestrictionIdsForUserTask.class);	    
    /**
     * Required non-null by validation; it is used only to look up the user's groups.
     */
    private UserIdentifier userId;
    
	public GetFieldRestrictionIdsForUserTask(UserIdentifier userId) 
	{
		super();
		this.userId = userId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("User Id", userId);
	}

	@Override
	protected TaskResult<List<TeamsNumberIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>GetFieldRestrictionIdsForUserTask");
		
		Map<TeamsNumberIdentifier, List<TeamsIdentifier>> map = MetadataEntityStorageManager.getInstance().retrieveRestrictedFieldIdMap( request.getStorageContext());
		
		// Returning early skips the group lookup and the storage query when the map is empty.
		if(map.isEmpty()){
			List<TeamsNumberIdentifier> restrIds = new ArrayList<TeamsNumberIdentifier>();
			return FieldRestrictionUtils.createTaskResult(restrIds);
		}
		
		RetrieveUsersUserGroupsTask retrieveGroupTask = new RetrieveUsersUserGroupsTask(userId);
		TaskResult groupResult = retrieveGroupTask.execute(request, session);
		// The result must be a non-null UserGroup array, since its length is read below; an empty
		// array gives an empty id list for the storage call.
		UserGroup[] userGroups =  (UserGroup[])groupResult.getResultObject();
		
		List<TeamsNumberIdentifier> groupIds = new ArrayList<TeamsNumberIdentifier>(userGroups.length);
		for(UserGroup group : userGroups){
			groupIds.add(group.getId());
		}
		
		// One call covers all of the user's groups; how restrictions shared by several groups are
		// merged is up to the storage manager.
		List<TeamsNumberIdentifier> restrIds = FieldRestrictionStorageManager.getInstance().getFieldRestrictionIdsForUsrgrps(groupIds, request.getStorageContext(), session);
		log.debug("<<<GetFieldRestrictionIdsForUserTask");
		
		return FieldRestrictionUtils.createTaskResult(restrIds);
	}
	
}
