/*
 * Deletes the mappings between one field restriction and a user group plus every group returned as
 * its child group ids, then evicts cached preference data for the users of those groups.
 * executeTask checks edit access on the root group unless the request suppresses permission
 * checks, and gathers the child ids followed by the root id. It builds one map entity per group
 * through createEntities and passes the whole list to the storage manager in a single delete. It
 * then runs RetrieveUserGroupUsersTask for each group, collects the user id strings, and
 * broadcasts one removal of "USER_PREFERENCE_DATA" entries on the server cache topic.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.UserGroupFieldRestrictionMap;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;
import com.eldanex.server.security.field.entity.UserGroupFieldRestrMapEntity;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * This task removes all the mappings for a field restriction from a given 
 * User Group and any descendant user groups.
 * 
 * Unless permission checking is suppressed, the user needs Edit access 
 * on the User Group.
 */
public class RemoveFieldRestrictionFromUserGroupTask extends TeamsTask {
	
	private static final Log log = LogFactory.getLog(RemoveFieldRestrictionFromUserGroupTask.class);
	
	/**
	 * Restriction whose mappings are removed; validateRequestAndParameters rejects null here.
	 */
	private TeamsNumberIdentifier fieldRestrictionId;
	/**
	 * Root group; its child groups from the storage manager are affected too.
	 */
	private TeamsNumberIdentifier userGroupId;
	
	public RemoveFieldRestrictionFromUserGroupTask(TeamsNumberIdentifier fieldRestrictionId, TeamsNumberIdentifier userGroupId){
		this.fieldRestrictionId = fieldRestrictionId;
		this.userGroupId = userGroupId;
		
	}
	
	/**
	 * Throws if either id is null, since executeTask and createEntities dereference both ids.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.assertParameterNotNull("User group id ", userGroupId);
		super.assertParameterNotNull("Field Restriction id", fieldRestrictionId);

	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult returnResult = null;
		log.debug(">>>RemoveFieldRestrictionFromUserGroupTask");
		//The request flags decide whether the user group edit access check runs.
		if(!request.isPermissionsCheckingSuppressed()){
			FieldRestrictionUtils utils = new FieldRestrictionUtils();
			utils.assertUserHasUserGroupEditAccess(userGroupId, request.getStorageContext(), session, "AddFieldRestrictionToUserGroupTask");
		}
		else{
			log.info("Skipping user group edit check");
		}
		
		// May return null, which is handled below; the array is copied into a list so the root id
		// can be appended.
		TeamsNumberIdentifier[] descendantUserGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(userGroupId, request.getStorageContext());
    	List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier>();
    	if(descendantUserGroupIds != null){
    		for(TeamsNumberIdentifier childGroupId : descendantUserGroupIds){
    			userGroupIds.add(childGroupId);
    		}
    	}
    	// The root goes last, so a group with no children still loses its own mapping. Example:
    	// children 7 and 9 under group 3 give the list [7, 9, 3].
    	userGroupIds.add(userGroupId);
    	List<UserGroupFieldRestrMapEntity> entityList = createEntities(userGroupIds, fieldRestrictionId);
    	// A single delete call receives the mappings for every group at once.
    	FieldRestrictionStorageManager.getInstance()
    	                              .deleteFieldRestrictionFromUserGroups(entityList, 
    	                            		                                request.getStorageContext(), session);
    	//clear the cached user prefs of all users in the affected User Groups
    	ArrayList<String> userIdList = new ArrayList<String>();
        RetrieveUserGroupUsersTask userTask = null;
        ArrayList<TeamsUser> users = null;
    	for (TeamsNumberIdentifier uGrpId : userGroupIds){
	        // Each group's users come from a nested task on the same request and session; a user
	        // found in two groups has its id added twice.
	        userTask = new RetrieveUserGroupUsersTask(uGrpId);
	         // execute task
	        users = (ArrayList<TeamsUser>) userTask.execute(request, session).getResultObject();                                        
			
			log.trace("Updating preference value validation cache for user group users:" + uGrpId);
			if (users != null && !users.isEmpty()) {
				for (TeamsUser user : users) {
					userIdList.add(user.getUserId().asString());
				}
			}
    	 
    		
    	 }
         // One broadcast after the loop covers all collected ids, and it is sent even when
         // userIdList is empty.
         CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER, "USER_PREFERENCE_DATA", userIdList);
		// Carries no data; the caller only learns of success or gets an exception.
		returnResult = new TaskResult();
    	log.debug("<<<RemoveFieldRestrictionFromUserGroupTask");
		return returnResult;
	}

	/**
	 * Pairs each group id with the same restriction id in the order of userGroupIds, with the list
	 * presized to that count.
	 */
	private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds, TeamsNumberIdentifier fieldRestrictionId){
		
		List<UserGroupFieldRestrMapEntity> entityList = new ArrayList<UserGroupFieldRestrMapEntity>(userGroupIds.size());
		for(TeamsNumberIdentifier userGroupId : userGroupIds){
			UserGroupFieldRestrictionMap ufMap = new UserGroupFieldRestrictionMap(userGroupId.getTeamsNumberId(), fieldRestrictionId.getTeamsNumberId());
			UserGroupFieldRestrMapEntity entity = new UserGroupFieldRestrMapEntity(ufMap);
			entityList.add(entity);
		}
		return entityList;
	}
}
