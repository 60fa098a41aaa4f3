/*
 * Grants a set of field restrictions to one user group and to each id that getChildUserGroupIds
 * returns for it, storing one group-to-restriction mapping entity per pair. The constructor
 * captures the restriction ids and the target group id, and validateRequestAndParameters checks
 * only the group id. executeTask checks edit access unless the request suppresses permission
 * checks, then gathers the descendant ids plus the group itself. It expands them with
 * createEntities and passes the whole list to the field restriction storage manager in one call.
 */
package com.eldanex.server.security.field.task;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddFieldRestrictionToUserGroupTask extends TeamsTask
{

	private static final Log log = LogFactory.getLog(AddFieldRestrictionToUserGroupTask.class);
	
	/**
	 * Restriction ids to grant to every collected group; an empty set yields no mapping entities
	 * at all.
	 */
	private Set<TeamsNumberIdentifier> fieldRestrictions;

	private TeamsNumberIdentifier userGroupId;
	
	public AddFieldRestrictionToUserGroupTask(Set<TeamsNumberIdentifier> fieldRestrictions, TeamsNumberIdentifier userGroupId)
	{
		this.fieldRestrictions = fieldRestrictions;
		this.userGroupId = userGroupId;
	}
	
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		super.assertParameterNotNull("User group id ", userGroupId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>AddFieldRestrictionToUserGroupTask");
		// When the request suppresses permission checks, as it may when another task reuses this
		// one, the edit-access check is skipped; otherwise it runs against the target group with
		// this task's name passed as context.
		if (!request.isPermissionsCheckingSuppressed()){
			new FieldRestrictionUtils().assertUserHasUserGroupEditAccess(userGroupId, request.getStorageContext(), session, "AddFieldRestrictionToUserGroupTask");
		}else{
			log.info("Skipping user group edit check");
		}

		//Find all the child user groups of User group and add the security settings of the current group as well
		TeamsNumberIdentifier[] descendantUserGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(userGroupId, request.getStorageContext());
		List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier>();
		// A null result means the group has no descendants, so only the group itself is processed.
		if(descendantUserGroupIds != null){
			for(TeamsNumberIdentifier childGroupId : descendantUserGroupIds){
				userGroupIds.add(childGroupId);
			}
		}
		// The target group is added last, so for descendants [7, 9] and group 4 the list becomes
		// [7, 9, 4].
		userGroupIds.add(userGroupId);
		
		List<UserGroupFieldRestrMapEntity> entityList = createEntities(userGroupIds, fieldRestrictions);
		
		// All mappings go to storage in a single call; this task does not check whether any pair
		// is already mapped.
		FieldRestrictionStorageManager.getInstance().addFieldRestrictionToUserGroup(entityList, request.getStorageContext() , session);
		
		
		log.debug("<<<AddFieldRestrictionToUserGroupTask");
		return new TaskResult();
	}
	
	/**
	 * Builds the cross product of group ids and restriction ids: 3 groups and 2 restrictions give
	 * 6 entities, ordered group by group. The inner loop reads the fieldRestrictions field.
	 */
	private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds,
			Set<TeamsNumberIdentifier> restrictionIds)
	{
		List<UserGroupFieldRestrMapEntity> entityList = new ArrayList<UserGroupFieldRestrMapEntity>(
				restrictionIds.size());
		for (TeamsNumberIdentifier ugId : userGroupIds)
		{
			for (TeamsNumberIdentifier restrictionId : fieldRestrictions)
			{
				UserGroupFieldRestrictionMap ufMap = new UserGroupFieldRestrictionMap(
						ugId.getTeamsNumberId(), restrictionId.getTeamsNumberId());
				UserGroupFieldRestrMapEntity entity = new UserGroupFieldRestrMapEntity(ufMap);
				entityList.add(entity);
			}
		}
		return entityList;
	}
}
