/*
 * Removes administrators from one user group. It logs the requested ids at debug level, then
 * requires a non-null group id, a non-empty user list, an existing lock and edit access, and
 * refuses the system root group. The list then goes to storage unchanged, and an audit entry is
 * written. Unlike the security-policy version, the users are not converted to strings, and the
 * lock is checked before edit access.
 */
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class RemoveUserGroupAdministratorsTask
 *
 * This class handles removing administrators from a user group
 */
public class RemoveUserGroupAdministratorsTask extends SecurityTask
{
   private static final Log log =
      LogFactory.getLog( RemoveUserGroupAdministratorsTask.class );

   private List _users;
   private TeamsNumberIdentifier _groupId;

   public RemoveUserGroupAdministratorsTask( TeamsNumberIdentifier groupId,
      List users )
   {
      _users = users;
      _groupId = groupId;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( ">>>RemoveUserGroupAdministratorsTask.ExecuteTask." );
      log.debug( "UserGroupId=" + _groupId );

      // Builds a comma-separated list; for example, users a and b give "Administrator userIds=a,
      // b". The guard skips the loop entirely when debug logging is off.
      if ( log.isDebugEnabled() )
      {
         StringBuffer buff = new StringBuffer( "Administrator userIds=" );

         for ( int i = 0; i < _users.size(); i++ )
         {
            Object obj = _users.get( i );
            // The separator is added before every element except the first, so there is no
            // trailing comma.
            if ( i > 0 )
               buff.append( ", " );
            buff.append( obj.toString() );
         }

         log.debug( buff.toString() );
      }

      assertParameterNotNull( "GroupId", _groupId );
      assertListNotEmpty( "Users", _users );

      assertUserGroupIsLocked( _groupId, request.getStorageContext(), session,
         "RemoveUserGroupAdministratorsTask" );

      assertUserHasUserGroupEditAccess( _groupId, request.getStorageContext(),
         session, "RemoveUserGroupAdministratorsTask" );

      // The root check comes after the lock and access checks, so a caller who fails either of
      // those gets that failure rather than this message.
      if(UserGroup.isSystemRootUserGroup(_groupId))
      {
         throw new BaseTeamsException(
            "message.error.security.user.group.no.delete.admin",
            "Deleting administrators from the root User Group is not allowed." );               
      }

      // The list is passed on as given; the only checks made on it here are that it is non-null
      // and non-empty.
      SecurityStorageManager.getInstance().removeUserGroupAdministrators(
         _groupId, _users, request.getStorageContext(), session );

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );

      UserGroupLogMessage msg = new UserGroupLogMessage(
         "RemoveAdministrator", _users, _groupId );

      ServerLog.log( msg, request.getStorageContext(), session );

      log.debug( "<<<RemoveUserGroupAdministratorsTask.ExecuteTask." );

      return taskResult;
   }

}
