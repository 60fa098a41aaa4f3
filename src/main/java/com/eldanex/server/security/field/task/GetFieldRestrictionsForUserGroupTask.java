package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the list of field restrictions for the passed user group id
 * @see #executeTask(TaskRequest, SecuritySession)
 * @see #validateRequestAndParameters(TaskRequest, SecuritySession)
 */
public class GetFieldRestrictionsForUserGroupTask extends TeamsTask<List<FieldRestriction>>
{
   /**
    * Logger
    */
   private static final Log log = LogFactory
            .getLog(GetFieldRestrictionsForUserGroupTask.class);
   /**
    * User group id
    */
   private TeamsNumberIdentifier userGroupId;

   /**
    * Create the task for retieving the restrictions for the passed user 
    * group
    * @param userGroupId user group which restrictions should be retriev
    */
   public GetFieldRestrictionsForUserGroupTask(TeamsNumberIdentifier userGroupId)
   {
      // The id is stored as passed, so a null id only shows up later, at the storage lookup.
      super();
      this.userGroupId = userGroupId;
   }

   /**
    * There is nothing to validate
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
   {
   }

   /**
    * Retrieves the field restrictions of the user group
    */
   @Override
   protected TaskResult<List<FieldRestriction>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      log.debug(">>>GetFieldRestrictionsForUserGroupTask");
      // A null userGroupId is not rejected, because validateRequestAndParameters checks nothing;
      // the null is still added to the list.
      final List<TeamsNumberIdentifier> groupIds = new ArrayList<TeamsNumberIdentifier>();
      groupIds.add(userGroupId);
      
      // The storage lookup takes a list of group ids, so the single id is wrapped in a one-element
      // list first.
      List<FieldRestrictionEntity>  restrEntity =       
         FieldRestrictionStorageManager.getInstance().getFieldRestrictionsByUsrgrpIds(groupIds,
			request.getStorageContext(), session);
      // The storage entities are turned into FieldRestriction objects so that callers never get
      // storage types back.
      List<FieldRestriction> restrList = FieldRestrictionUtils
		.getFieldRestrcitionsFromEntities(restrEntity);

     
      log.debug("<<<GetFieldRestrictionsForUserGroupTask");
      return FieldRestrictionUtils.createTaskResult(restrList);
   }
}
