package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps the passed user group ids to their field restriction ids; the
 * returned map is currently always empty
 * @see #executeTask(TaskRequest, SecuritySession)
 * @see #validateRequestAndParameters(TaskRequest, SecuritySession)
 */
public class GetFieldRestrictionsByUserGroupIdsTask extends TeamsTask<Map<TeamsNumberIdentifier, Set<TeamsNumberIdentifier>>>
{
   /**
    * Logger
    */
   private static final Log log = LogFactory
            .getLog(GetFieldRestrictionsByUserGroupIdsTask.class);
   /**
    * User group ids
    */
   private List<TeamsNumberIdentifier> userGroupIds;

   /**
    * Create the task for retieving the restrictions for the passed user 
    * group ids
    * @param userGroupIds user groups which restrictions should be retriev
    */
   public GetFieldRestrictionsByUserGroupIdsTask(List<TeamsNumberIdentifier> userGroupIds)
   {
      // The list is kept by reference, not copied, so later changes the caller makes to it are
      // seen by this task.
      super();
      // No null check is done on this list; because executeTask never reads it, a null list does
      // not fail.
      this.userGroupIds = userGroupIds;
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
    * Returns an empty user group to field restriction map
    */
   @Override
   protected TaskResult<Map<TeamsNumberIdentifier, Set<TeamsNumberIdentifier>>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
	   // The passed user group ids are never read here, so every call returns an empty map,
	   // whether the list is null, empty or full.
	   final Map<TeamsNumberIdentifier, Set<TeamsNumberIdentifier>> grpToRestrictionsMap = new HashMap<TeamsNumberIdentifier, Set<TeamsNumberIdentifier>>();
      return FieldRestrictionUtils.createTaskResult(grpToRestrictionsMap);
   }
}
