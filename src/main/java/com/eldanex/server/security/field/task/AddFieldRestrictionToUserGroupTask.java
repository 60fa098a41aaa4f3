/*
 * Task that links a set of field restrictions to a user group and to every group returned as that
 * group's child, then clears cached preference data for the members of all those groups. The group
 * id must be non-null. Unless permission checks are suppressed or createFlag is set, the caller
 * must have edit access to the group. Mapping entities are built for every group/restriction pair
 * and stored in one storage-manager call. Next, each processed group's users are fetched through a
 * nested task. Finally a single cache-removal broadcast is sent for all collected user ids.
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
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddFieldRestrictionToUserGroupTask extends TeamsTask 
{
	private static final Log log = LogFactory.getLog(AddFieldRestrictionToUserGroupTask.class);	    
    /**
     * Restriction ids to attach; the same set is applied to the group and each of its child
     * groups.
     */
    private Set<TeamsNumberIdentifier> fieldRestrictions;
    private TeamsNumberIdentifier userGroupId;
    /**
     * When true the edit-access check is skipped; it is set only through the three-argument
     * constructor, and otherwise stays false.
     */
    private boolean createFlag = false;
    
	public AddFieldRestrictionToUserGroupTask(Set<TeamsNumberIdentifier> fieldRestrictions, TeamsNumberIdentifier userGroupId) {
		this.fieldRestrictions = fieldRestrictions;
		this.userGroupId = userGroupId;
	}
	
	public AddFieldRestrictionToUserGroupTask(Set<TeamsNumberIdentifier> fieldRestrictions, TeamsNumberIdentifier userGroupId, boolean createFlag) {
		this.fieldRestrictions = fieldRestrictions;
		this.userGroupId = userGroupId;
		this.createFlag = createFlag;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// Only the group id is checked; the restriction set is not validated here.
		super.assertParameterNotNull("User group id ", userGroupId);
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>AddFieldRestrictionToUserGroupTask");
		
		 //check permission to verify current user can edit the user group the restrictions are added to.
		if(!request.isPermissionsCheckingSuppressed() && !createFlag){
			// The check is keyed by this task's name, which is passed as the last argument.
			FieldRestrictionUtils fieldRestrictionUtils = new FieldRestrictionUtils();
			fieldRestrictionUtils.assertUserHasUserGroupEditAccess(userGroupId, request.getStorageContext(), session,"AddFieldRestrictionToUserGroupTask");
		}else{
			// Reached when permission checks are suppressed for the request or createFlag is true.
			log.info("Skipping user group edit check");
		}
		
		// A null array from the storage manager is treated as "no children" by the null check
		// below.
		TeamsNumberIdentifier[] descendantUserGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(userGroupId, request.getStorageContext());
		
		List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier>();
		if(descendantUserGroupIds != null){
			for(TeamsNumberIdentifier childGroupId : descendantUserGroupIds){
				userGroupIds.add(childGroupId);
			}
		}
		
		//add user group again to the list so that all the user groups can be processed in one go
		userGroupIds.add(userGroupId);
		
		// Builds the cross product: for example, two child groups plus the group itself make 3
		// ids, and with 2 restrictions that yields 6 entities.
		List<UserGroupFieldRestrMapEntity> entityList = createEntities(userGroupIds, fieldRestrictions);
		
		// All mappings are stored in one call within the request's storage context.
		FieldRestrictionStorageManager.getInstance().addFieldRestrictionToUserGroup(entityList, request.getStorageContext(),session);
		
		//clear cache for updating preference value validation cache for user group users
    	RetrieveUserGroupUsersTask retrieveUserGroupTask;
    	ArrayList<TeamsUser> users;
    	// Collects user ids across every processed group; a user in several groups is added once
    	// per group, so ids can repeat.
    	ArrayList<String> userIdList = new ArrayList<String>();
		for(TeamsNumberIdentifier uGrpId:userGroupIds){
			retrieveUserGroupTask   = new RetrieveUserGroupUsersTask(uGrpId);
	    	// Runs the nested task with the same request and session; a null or empty user list
	    	// simply adds nothing.
	    	users=(ArrayList<TeamsUser>)retrieveUserGroupTask.execute(request, session).getResultObject();
	    	log.trace("Updating preference value validation cache for user group users:"+uGrpId);
		    if (users != null && !users.isEmpty())
	    	{   for(TeamsUser user: users){
	    		userIdList.add(user.getUserId().asString());
	    	}
	    	}
		}
		//get the cache manager.
		CacheManager cacheManager = CacheManager.getInstance();
		// One broadcast on the server cache topic removes the "USER_PREFERENCE_DATA" entries for
		// all collected users, so cached preference validation is rebuilt with the new
		// restrictions.
		cacheManager.broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER, "USER_PREFERENCE_DATA", userIdList);
		
		log.debug("<<<AddFieldRestrictionToUserGroupTask");
		
		// A new TaskResult with no result object is returned; callers only check it for success.
		return new TaskResult();
		
	}

	/**
	 * Yields one UserGroupFieldRestrMapEntity per (group id, restriction id) pair, in group order,
	 * using the raw numeric ids.
	 */
	private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds, Set<TeamsNumberIdentifier> restrictionIds) {
		
		List<UserGroupFieldRestrMapEntity> entityList = new ArrayList<UserGroupFieldRestrMapEntity>(restrictionIds.size());

		for(TeamsNumberIdentifier ugId : userGroupIds){
			for(TeamsNumberIdentifier  restrictionId : fieldRestrictions){
				UserGroupFieldRestrictionMap ufMap = new UserGroupFieldRestrictionMap(ugId.getTeamsNumberId(), restrictionId.getTeamsNumberId());
				UserGroupFieldRestrMapEntity entity =  new UserGroupFieldRestrMapEntity(ufMap);
				entityList.add(entity);
			}
		}
    	
    	return entityList;
    }
}
