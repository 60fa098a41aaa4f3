/*
 * Removes a single field restriction from a user group and from the child groups that
 * PermissionsStorageManager returns for it. Unless permission checks are suppressed, it first
 * requires edit access to the group. It then builds one mapping entity for each affected group and
 * deletes them all in one storage call. Unlike the remove-all variant, it does not read the
 * group's current restrictions first, so an entity is built for every group whether or not that
 * mapping exists.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveFieldRestrictionFromUserGroupTask extends TeamsTask {

	   /**
	    * Logger
	    */
	   private static final Log log = LogFactory
	            .getLog(RemoveFieldRestrictionFromUserGroupTask.class);
	   
	   /**
	    * Restriction to detach; it is set only in the constructor.
	    */
	   private TeamsNumberIdentifier fieldRestrictionId;
	   private TeamsNumberIdentifier userGroupId;

	   public RemoveFieldRestrictionFromUserGroupTask(
			   TeamsNumberIdentifier fieldRestrictionId,
			   TeamsNumberIdentifier userGroupId) {
		   this.fieldRestrictionId = fieldRestrictionId;
		   this.userGroupId = userGroupId;
	   }
	   
	   @Override
	   protected void validateRequestAndParameters(TaskRequest request,
	            SecuritySession session) throws BaseTeamsException {
		   // Both ids feed every entity built below, so a null in either is rejected here.
		   super.assertParameterNotNull("User group id ", userGroupId);
		   super.assertParameterNotNull("Field Restriction id", fieldRestrictionId);
	   }

	   @Override
	   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	            throws BaseTeamsException {
		   log.debug(">>>RemoveFieldRestrictionFromUserGroupTask");
		   // The edit check applies only to the named group; the child groups are not checked one
		   // by one.
		   if (!request.isPermissionsCheckingSuppressed())
		   {
			   new FieldRestrictionUtils().assertUserHasUserGroupEditAccess(userGroupId,
					   request.getStorageContext(), session, "AddFieldRestrictionToUserGroupTask"); 
		   }
		   else
		   {
			   log.info("Skipping user group edit check");
		   }
		   
//		 Get all child user groups recursively
		   TeamsNumberIdentifier[] descendantUserGroupIds = 
			   PermissionsStorageManager.getInstance().getChildUserGroupIds(userGroupId,request.getStorageContext());
		   List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier> ();
		   // A null child array is treated as no children, leaving just the group itself.
		   if (descendantUserGroupIds!=null)
		   {
			   for (TeamsNumberIdentifier childGroupId: descendantUserGroupIds)
		   		userGroupIds.add(childGroupId);
		   }
		
		   //add current user group
		   userGroupIds.add(userGroupId);

		   // One entity per group. For example, 3 child groups plus the group itself give 4
		   // entities, each pairing a group id with fieldRestrictionId.
		   List<UserGroupFieldRestrMapEntity> entityList = createEntities(userGroupIds, fieldRestrictionId);
		   FieldRestrictionStorageManager.getInstance().deleteFieldRestrictionFromUserGroups(entityList, 
			   		request.getStorageContext(), session);
		   log.debug("<<<RemoveFieldRestrictionFromUserGroupTask");
		   // An empty TaskResult; completion is signalled by returning without an exception.
		   return new TaskResult();
	   }
	   
	   /**
	    * Pairs each group id's numeric id with the same restriction id, so the list size equals
	    * the group count, matching its initial capacity.
	    */
	   private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds, 
			   TeamsNumberIdentifier fieldRestrictionId) {
		   List<UserGroupFieldRestrMapEntity> entityList = new ArrayList<UserGroupFieldRestrMapEntity>(userGroupIds.size());
		   for (TeamsNumberIdentifier userGroupId:userGroupIds) {
			   	UserGroupFieldRestrictionMap ufMap = new UserGroupFieldRestrictionMap(userGroupId.getTeamsNumberId(),
				   		fieldRestrictionId.getTeamsNumberId());
			   	UserGroupFieldRestrMapEntity entity = new UserGroupFieldRestrMapEntity(ufMap);
			   	entityList.add(entity);
		   }
		   return entityList;
	   }

}
