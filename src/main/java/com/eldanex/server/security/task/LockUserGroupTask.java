/*
 * Locks one user group for the session user once the group id is non-null and the user has edit
 * access to that group. Unlike the delete and administrator-removal tasks, it does not require an
 * existing lock and does no lock-state check of its own; it hands the id straight to the storage
 * manager's lockUserGroup.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class LockUserGroupTask
 *
 * This task locks the user group
 */
public class LockUserGroupTask extends SecurityTask
{

   private static final Log log =
      LogFactory.getLog( LockUserGroupTask.class );

   private TeamsNumberIdentifier _groupId;

   public LockUserGroupTask( TeamsNumberIdentifier groupId )
   {
      _groupId = groupId;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( "ExecuteTask." );

      // Assert 'groupId' parameter is not null
      assertParameterNotNull( "GroupId", _groupId );

      // Assert session user has edit access to the UserGroup
      assertUserHasUserGroupEditAccess( _groupId, request.getStorageContext(),
         session, "Must have edit access to lock user group." );

      // Reached only after both assertions return; if either one throws BaseTeamsException, no
      // lock is requested.
      SecurityStorageManager.getInstance().lockUserGroup( _groupId, request.getStorageContext(),
         session );

      TaskResult taskResult = new TaskResult();
      // Result code 0 is the success value these tasks set; failures surface as thrown exceptions,
      // not as another code.
      taskResult.getResultDetails().setResultCode( 0 );

      return taskResult;
   }

}
