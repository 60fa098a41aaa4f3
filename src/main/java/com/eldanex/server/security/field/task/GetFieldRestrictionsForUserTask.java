/*
 * Resolves the field restrictions that apply to one user by way of that user's groups. The
 * constructor stores the user id, and validateRequestAndParameters rejects a null id. executeTask
 * runs a nested group lookup task with the same request and session, then sends all of the
 * resulting group ids to the storage manager in one query. It converts the returned entities into
 * FieldRestriction objects and wraps them as the task result.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;
import com.eldanex.server.user.task.RetrieveUsersUserGroupsTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the list of field restrictions for the passed user id
 * @see #executeTask(TaskRequest, SecuritySession)
 * @see #validateRequestAndParameters(TaskRequest, SecuritySession)
 */
public class GetFieldRestrictionsForUserTask extends TeamsTask<List<FieldRestriction>>
{
   /**
    * Logger
    */
   private static final Log log = LogFactory
            .getLog(GetFieldRestrictionsForUserTask.class);
   /**
    * User id
    */
   private UserIdentifier userId;

   /**
    * Create the task for retieving the restrictions for the passed user
    * @param userId user whose restrictions should be retrieved
    */
   public GetFieldRestrictionsForUserTask(UserIdentifier userId)
   {
      super();
      this.userId = userId;
   }

   /**
    * Validate the input
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
   {
      // Only the user id is checked here; the request and session are not inspected.
      super.assertParameterNotNull("User Id", userId);
   }

   @Override
   protected TaskResult<List<FieldRestriction>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      log.debug(">>>GetFieldRestrictionsForUserTask");
      //Get the groups for the passed user
      RetrieveUsersUserGroupsTask retrieveGroupTask =
               new RetrieveUsersUserGroupsTask(userId);
      // The nested task gets this task's request and session, so it uses the same storage context
      // and the same permission-check setting as this task.
      TaskResult groupResult = retrieveGroupTask.execute(request, session);
      // The untyped result object is cast to a UserGroup array, and the cast fails with a
      // ClassCastException if the nested task returns any other type.
      UserGroup[] userGroups = (UserGroup[])groupResult.getResultObject();
      
      // Presized to the group count; a user with no groups gives an empty id list, which is still
      // passed to the storage query below.
      List<TeamsNumberIdentifier> groupIds = new ArrayList<TeamsNumberIdentifier>(userGroups.length);
      for (UserGroup group:userGroups)
      {
         groupIds.add(group.getId());
      }
      // One storage call covers every group of the user, so restrictions for all groups come back
      // in a single entity list.
      List<FieldRestrictionEntity>  entities =       
         FieldRestrictionStorageManager.getInstance().getFieldRestrictionsByUsrgrpIds(groupIds,
			request.getStorageContext(), session);
      List<FieldRestriction> restr = FieldRestrictionUtils.getFieldRestrcitionsFromEntities(entities);


     
      log.debug("<<<GetFieldRestrictionsForUserTask");
      // The converted list is wrapped by the shared utility, in the same way as the single-group
      // task builds its result.
      return FieldRestrictionUtils.createTaskResult(restr);
   }
}
