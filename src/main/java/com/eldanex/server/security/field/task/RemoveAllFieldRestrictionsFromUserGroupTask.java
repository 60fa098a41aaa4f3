/*
 * Removes the mappings between a user group's field restrictions and that group and its child
 * groups. An edit-access check on the group runs first, unless the request suppresses permission
 * checking. GetFieldRestrictionsForUserGroupTask then supplies the restrictions mapped to the
 * group, and the permissions storage supplies the child group ids. One mapping entity is built for
 * each pair of group and restriction, and all of them are deleted in a single storage call.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveAllFieldRestrictionsFromUserGroupTask extends TeamsTask {

	   /**
	    * Logger
	    */
	   private static final Log log = LogFactory
	            .getLog(RemoveAllFieldRestrictionsFromUserGroupTask.class);
	   
	   /**
	    * Group whose mappings are removed, and the root of the child group lookup.
	    */
	   private TeamsNumberIdentifier userGroupId;

	   public RemoveAllFieldRestrictionsFromUserGroupTask(
			   TeamsNumberIdentifier userGroupId) {
		   this.userGroupId = userGroupId;
	   }
	   
	   @Override
	   protected void validateRequestAndParameters(TaskRequest request,
	            SecuritySession session) throws BaseTeamsException {
		   // A null id is rejected, since executeTask passes it unchecked to the access check, the
		   // restriction lookup and the child lookup.
		   super.assertParameterNotNull("Usre group id ", userGroupId);
	   }

	   @Override
	   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	            throws BaseTeamsException {
		   log.debug(">>>RemoveFieldRestrictionFromUserGroupTask");
		   // The access check covers only the target group; the child groups whose mappings are
		   // also removed are not checked one by one.
		   if (!request.isPermissionsCheckingSuppressed())
		   {
			   new FieldRestrictionUtils().assertUserHasUserGroupEditAccess(userGroupId,
					   request.getStorageContext(), session, "AddFieldRestrictionToUserGroupTask");
		   }
		   else
		   {
			   log.info("Skipping user group edit check");
		   }


		   
		   //delete existing mappings
		   GetFieldRestrictionsForUserGroupTask task = 
		   	   new GetFieldRestrictionsForUserGroupTask(userGroupId);
		   // Only restrictions mapped to this group are listed, so a child group keeps any
		   // restriction that this group does not hold.
		   List<FieldRestriction> frList =
		      task.execute(request, session).getResultObject();
		   
		   // If the group has no restrictions, nothing is deleted and the child lookup is skipped.
		   if (frList != null && !frList.isEmpty()) {
			   List<TeamsNumberIdentifier> frIds = new ArrayList<TeamsNumberIdentifier>(frList.size());
			   for (FieldRestriction restr:frList) {
				   frIds.add(restr.getId());
			   }
				      
//		 	   Get all child user groups recursively
			   TeamsNumberIdentifier[] descendantUserGroupIds = 
				   PermissionsStorageManager.getInstance().getChildUserGroupIds(userGroupId,request.getStorageContext());
			   // A null child array counts as no children; the group itself is always appended
			   // after any children.
			   List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier> ();
			   if (descendantUserGroupIds!=null)
			   {
				   for (TeamsNumberIdentifier childGroupId: descendantUserGroupIds)
			   		userGroupIds.add(childGroupId);
			   }
			
			   //add current user group
			   userGroupIds.add(userGroupId);

			   // For example, two child groups plus the group itself and two restriction ids give
			   // 3 x 2 = 6 mapping entities.
			   List<UserGroupFieldRestrMapEntity> entityList = createEntities(userGroupIds, frIds);
			   FieldRestrictionStorageManager.getInstance().deleteFieldRestrictionFromUserGroups(entityList, 
				   request.getStorageContext(), session);
		   }
		   
		   log.debug("<<RemoveFieldRestrictionFromUserGroupTask");		   
		   // Returns an empty result whether or not any mapping was deleted.
		   return new TaskResult();
	   }
	   
	   /**
	    * Builds the cross product of group ids and restriction ids as mapping entities. The
	    * initial capacity is only the group count, and the list grows past it when there is more
	    * than one restriction. Duplicate ids in either list produce duplicate entities.
	    */
	   private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds, 
			   List<TeamsNumberIdentifier> fieldRestrictionIds) {
		   List<UserGroupFieldRestrMapEntity> entityList = new ArrayList<UserGroupFieldRestrMapEntity>(userGroupIds.size());
		   for (TeamsNumberIdentifier userGroupId:userGroupIds) {
			   for (TeamsNumberIdentifier restrId:fieldRestrictionIds) {
				  UserGroupFieldRestrictionMap ufMap = new UserGroupFieldRestrictionMap(userGroupId.getTeamsNumberId(),
				   		restrId.getTeamsNumberId());
				  UserGroupFieldRestrMapEntity entity = new UserGroupFieldRestrMapEntity(ufMap);
				  entityList.add(entity);
			   }
		   }
		   return entityList;
	   }

}
