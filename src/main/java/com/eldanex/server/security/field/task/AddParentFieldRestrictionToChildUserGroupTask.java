/*
 * Task that copies a parent user group's field restrictions onto a child group, but only when the
 * child id is among the ids the permissions storage returns as the parent's children. When it is,
 * the parent's restrictions are read through GetFieldRestrictionsForUserGroupTask. Their ids are
 * then added to the child through AddFieldRestrictionToUserGroupTask, which also applies them to
 * the child's own children and clears their users' cached preferences. In every other case the
 * task does nothing and still returns an empty result.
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
    /**
     * Passed unchanged to AddFieldRestrictionToUserGroupTask, where true skips the user-group
     * edit-access check.
     */
    private boolean createFlag = false;
    
	public AddParentFieldRestrictionToChildUserGroupTask(TeamsNumberIdentifier parentUserGroupId,
			TeamsNumberIdentifier childUserGroupId) {
		this.parentUserGroupId = parentUserGroupId;
		this.childUserGroupId = childUserGroupId;
	}
	
	public AddParentFieldRestrictionToChildUserGroupTask(TeamsNumberIdentifier parentUserGroupId,
			TeamsNumberIdentifier childUserGroupId, boolean createFlag) {
		this.parentUserGroupId = parentUserGroupId;
		this.childUserGroupId = childUserGroupId;
		this.createFlag = createFlag;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// Both ids are required, since the child is compared against the parent's child list.
		super.assertParameterNotNull("Parent user group id ", parentUserGroupId);
		super.assertParameterNotNull("Child user group id ", childUserGroupId);
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>AddFieldRestrictionToUserGroupTask");
		
		//check if this is the child user group
		TeamsNumberIdentifier[] descendantUserGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(parentUserGroupId, request.getStorageContext());
		// Remains false when the parent has no children or the child is not among them, which
		// makes the whole task a no-op.
		boolean addFieldRestrictionsToChild = false;
		if(descendantUserGroupIds != null){
			for(TeamsNumberIdentifier childUserGroup : descendantUserGroupIds){
				// Matching uses equals on the identifiers, so the stop at the first match relies
				// on that equality.
				if(childUserGroup.equals(childUserGroupId)){
					addFieldRestrictionsToChild = true;
					break;
				}
			}
		}
		
        //if this is child group of the parent group then add all the field restrictions of the parent usergroup to this child usergroup
		if(addFieldRestrictionsToChild){
			//get all parent field restrictions
			GetFieldRestrictionsForUserGroupTask getTask = new GetFieldRestrictionsForUserGroupTask(parentUserGroupId);
			// The read runs in the same request and session, so the parent's restrictions are read
			// in the same storage context the additions are written to.
			List<FieldRestriction> parentRestrictions = getTask.execute(request, session).getResultObject();
			
			// A set removes duplicate restriction ids before they are handed to the add task.
			Set<TeamsNumberIdentifier> restrictionIds = new HashSet<TeamsNumberIdentifier>();
			for(FieldRestriction restr : parentRestrictions){
				restrictionIds.add(restr.getId());
			}
			
			//add field restrictions to child user group
			if(restrictionIds != null && !restrictionIds.isEmpty()){
				AddFieldRestrictionToUserGroupTask addTask = new AddFieldRestrictionToUserGroupTask(restrictionIds, childUserGroupId, createFlag);
				addTask.execute(request, session);
			}
		}
		
		log.debug("<<<AddFieldRestrictionToUserGroupTask");
		
		return new TaskResult();
		
	}
}
