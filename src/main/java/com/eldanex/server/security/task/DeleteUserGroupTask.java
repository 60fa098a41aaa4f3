package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.log.UserGroupLogMessage;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.field.task.RemoveAllFieldRestrictionsFromUserGroupTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class DeleteUserGroupTask
 *
 * This class is used to delete user groups in the teams system.
 */
public class DeleteUserGroupTask extends SecurityTask
{

   private static final Log log =
      LogFactory.getLog( DeleteUserGroupTask.class );

   private TeamsNumberIdentifier _groupId;

   public DeleteUserGroupTask( TeamsNumberIdentifier groupId )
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

      // Assert session user has edit access and UserGroup is locked
      assertUserHasUserGroupEditAccess( _groupId, request.getStorageContext(),
         session, "AddUserGroupUsersTask" );

      // Edit access is checked before the lock, so a caller without access gets the access error
      // even if the group is unlocked.
      assertUserGroupIsLocked( _groupId, request.getStorageContext(), session,
         "UserGroup must be locked to be deleted." );

      // now, do the actual work of deleting the user group.

      List groupIDs = new ArrayList();
      groupIDs.add( _groupId );

      // Assert 'groupId' parameter is for a valid groupId, AND user group
      // has no child groups before we delete it!
      List groups = SecurityStorageManager.getInstance().retrieveUserGroups(
         groupIDs, request.getStorageContext(), session );

      // The lookup also serves as the existence check. An id that matches no group is reported as
      // an invalid parameter.
      if ( groups.size() == 0 )
         throw new BaseTeamsException(
            "message.error.security.invalid.parameter",
            "Parameter groupId is invalid: " + _groupId );

      UserGroup userGroup = (UserGroup) groups.get( 0 );

      // Only childless groups can be deleted, so a hierarchy has to be removed bottom-up.
      if ( userGroup.isParent() )
         throw new BaseTeamsException(
            "message.error.security.user.group.no.delete",
            "Cannot delete UserGroup. It has children" );
      
      // Disallow deletion of the root user group
      if(UserGroup.isSystemRootUserGroup(_groupId))
      {
         throw new BaseTeamsException(
            "message.error.security.user.group.no.delete",
            "Cannot delete root user group." );
      }

      // Remove any field restrictions before deleting the user group.
      RemoveAllFieldRestrictionsFromUserGroupTask deleteRestrictionsTask = new RemoveAllFieldRestrictionsFromUserGroupTask(
         _groupId );
      // Field restrictions are removed by a nested task sharing this request and session before
      // the group row is deleted.
      deleteRestrictionsTask.execute( request, session );

      // Do the actual delete

      SecurityStorageManager.getInstance().deleteUserGroup( _groupId,
         request.getStorageContext(), session );

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );

      UserGroupLogMessage msg = new UserGroupLogMessage( "DeleteUserGroup",
         _groupId );

      // An audit entry is written only after the delete succeeds.
      ServerLog.log( msg, request.getStorageContext(), session );

      return taskResult;
   }
   
}
