/*
 * Removes users from one user group. After the group id, a non-empty user list, the group lock and
 * the caller's edit access are asserted, removal from the root group is refused. Unless the caller
 * opted in, a group whose mapping value is not blank is refused too. The storage manager then
 * removes the users and the change is written to the server log.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class RemoveUserGroupUsersTask
 *
 * Removes given users from a given user group.
 */
public class RemoveUserGroupUsersTask extends SecurityTask
{
   private static final Log log =
      LogFactory.getLog( RemoveUserGroupUsersTask.class );

   private List _users;
   private TeamsNumberIdentifier _groupId;
   /**
    * Defaults to false, so the two-argument constructor always applies the mapped-group check;
    * only the three-argument form can turn it off.
    */
   private boolean _allowMembershipChangesForMappedGroup = false;

   public RemoveUserGroupUsersTask( TeamsNumberIdentifier groupId, List users )
   {
      _users = users;
      _groupId = groupId;
   }
   
   /**
    * For callers allowed to change membership of a mapped group; passing true skips the mapping
    * lookup entirely.
    */
   public RemoveUserGroupUsersTask( TeamsNumberIdentifier groupId, List users, 
      boolean allowMembershipChangesForMappedGroup )
   {
      _users = users;
      _groupId = groupId;
      _allowMembershipChangesForMappedGroup = allowMembershipChangesForMappedGroup;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( "ExecuteTask." );

      assertParameterNotNull( "GroupId", _groupId );
      assertListNotEmpty( "Users", _users );

      assertUserGroupIsLocked( _groupId, request.getStorageContext(), session,
         "RemoveUserGroupUsersTask" );

      assertUserHasUserGroupEditAccess( _groupId, request.getStorageContext(),
         session, "RemoveUserGroupAdministratorsTask" );

      if(UserGroup.isSystemRootUserGroup(_groupId))
      {
         throw new BaseTeamsException(
            "message.error.security.user.group.no.delete.users",
            "Deleting users from the root User Group is not allowed." );               
      }
      
      // Membership of a user group mapped to an external group may not be
      // changed here unless explicitly allowed.
      if ( !_allowMembershipChangesForMappedGroup )
      {
         List userGroups = new ArrayList();
         userGroups.add( _groupId );
   
         // The group is fetched by id only to read its mapping. If the lookup returns null or an
         // empty list, the check is passed over and removal goes ahead.
         List groups = SecurityStorageManager.getInstance().retrieveUserGroups(
            userGroups, request.getStorageContext(), session );
         if ( groups != null && !groups.isEmpty() )
         {
            UserGroup grp = (UserGroup) groups.get( 0 );
            // isBlank treats null, empty and whitespace-only values alike, so only a mapping with
            // visible characters blocks the removal.
            if ( !StringUtils.isBlank( grp.getOtdsGroupMapping() ) )
            {
               throw new BaseTeamsException(
                  "message.error.security.write.to.ldap",
                  "Membership changes are not allowed for a mapped user group. Contact system administrator." );
            }
         }
      }

      SecurityStorageManager.getInstance().removeUserGroupUsers( _groupId,
         _users, request.getStorageContext(), session );

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );

      // Written after the removal returns, under the action name "RemoveUser" and with the users
      // exactly as passed in.
      UserGroupLogMessage msg = new UserGroupLogMessage(
         "RemoveUser", _users, _groupId );

      ServerLog.log( msg, request.getStorageContext(), session );

      return taskResult;
   }
}
