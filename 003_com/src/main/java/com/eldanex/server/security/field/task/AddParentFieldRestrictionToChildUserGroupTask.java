/*
 * Copies every field restriction granted to a parent user group onto one child group, but only
 * when the permissions storage manager lists that child among the parent's children. It composes
 * two other tasks. GetFieldRestrictionsForUserGroupTask reads the parent's restrictions, and
 * AddFieldRestrictionToUserGroupTask writes them, which also applies them to the child's own
 * descendants. If the child is not linked or the parent has no restrictions, nothing is written
 * and an empty result is returned.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddParentFieldRestrictionToChildUserGroupTask extends TeamsTask
{

	private static final Log log = LogFactory.getLog(AddFieldRestrictionToUserGroupTask.class);
		
	private TeamsNumberIdentifier parentUserGroupId;
	
	private TeamsNumberIdentifier childUserGroupId;

	
	public AddParentFieldRestrictionToChildUserGroupTask(TeamsNumberIdentifier parentUserGroupId, TeamsNumberIdentifier childUserGroupId)
	{
		this.parentUserGroupId = parentUserGroupId;
		this.childUserGroupId = childUserGroupId;
	}
	
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Parent user group id ", parentUserGroupId);
		super.assertParameterNotNull("Child user group id ", childUserGroupId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>AddFieldRestrictionToUserGroupTask");
		//Verify if the task is valid, child user group should be linked to parent user group
		TeamsNumberIdentifier[] descendantUserGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(parentUserGroupId, request.getStorageContext());
		boolean addFieldRestrictionsToChild = false;
		// Linear search using equals; a null array or no match leaves the flag false, and the task
		// returns without error.
		if(descendantUserGroupIds != null){
			for(TeamsNumberIdentifier childUserGroup : descendantUserGroupIds){
				if(childUserGroup.equals(childUserGroupId)){
					addFieldRestrictionsToChild = true;
					break;
				}
			}
		}
		
		if(addFieldRestrictionsToChild){
			//Get all field restrictions for parent id
			GetFieldRestrictionsForUserGroupTask getTask = new GetFieldRestrictionsForUserGroupTask(parentUserGroupId);
			// The nested task runs with this request and session, and its result object is cast to
			// a list of FieldRestriction.
			List<FieldRestriction> parentRestrictions = (List<FieldRestriction>)getTask.execute(request, session).getResultObject();
			
			// Collecting into a set drops repeated ids before they reach the add task.
			Set<TeamsNumberIdentifier> restrictionIds = new HashSet<TeamsNumberIdentifier>();
			for(FieldRestriction restr : parentRestrictions){
				restrictionIds.add(restr.getId());
			}
			
			// Only a non-empty set runs the add task, so a parent with no restrictions causes no
			// edit-access check or storage call.
			if(restrictionIds != null && !restrictionIds.isEmpty()){
				//Add all field restrictions to child user group
				AddFieldRestrictionToUserGroupTask addTask = new AddFieldRestrictionToUserGroupTask(restrictionIds, childUserGroupId);
				// The add task follows this same request's permission-suppression flag and also
				// applies the restrictions to the child's descendants.
				addTask.execute(request, session);
			}
		}
		log.debug("<<<AddFieldRestrictionToUserGroupTask");
		return new TaskResult();
	}
}
