/*
 * Removes a list of users from one user group as a server-side security task, run through
 * executeTask with a request's storage context and a security session. Checks run before anything
 * changes: non-null group id, non-empty user list, group lock, edit access, the root-group ban
 * and, unless allowed, the mapped-group ban. Only when every check passes does the storage manager
 * remove the users. A server log entry and a group-remove-users event follow, and the task returns
 * a result with code 0.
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
import com.eldanex.server.security.util.SecurityEventUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUserGroupUsersTask extends SecurityTask
{
   private static final Log log = LogFactory.getLog(RemoveUserGroupUsersTask.class);
   
   private List _users;
   
   private TeamsNumberIdentifier _groupId;
   /**
    * When false, removal is refused for any group whose mapping string is non-blank; the
    * two-argument constructor always leaves it false.
    */
   private boolean _allowMembershipChangesForMappedGroup;
   
   public RemoveUserGroupUsersTask(TeamsNumberIdentifier groupId, List users)
   {
      super();
      this._allowMembershipChangesForMappedGroup = false;
      this._users = users;
      this._groupId = groupId;
   }
   
   public RemoveUserGroupUsersTask(TeamsNumberIdentifier groupId, List users, boolean allowMembershipChangesForMappedGroup)
   {
      super();
      this._users = users;
      this._groupId = groupId;
      this._allowMembershipChangesForMappedGroup = allowMembershipChangesForMappedGroup;
   }
   
   
   protected TaskResult executeTask(TaskRequest request,
         SecuritySession session)
      throws BaseTeamsException
   {
      log.debug("ExecuteTask.");
      
      // A failed check throws and ends the task, so nothing is removed, logged or sent.
      assertParameterNotNull("GroupId", _groupId);
      assertListNotEmpty("Users", _users);
      assertUserGroupIsLocked(_groupId, request.getStorageContext(), session,
            "RemoveUserGroupUsersTask");
      assertUserHasUserGroupEditAccess(_groupId, request.getStorageContext(),
            session, "RemoveUserGroupAdministratorsTask");
      // The root group is refused whatever the mapping flag says.
      if (UserGroup.isSystemRootUserGroup(this._groupId))
      {
         throw new BaseTeamsException(
               "message.error.security.user.group.no.delete.users",
               "Deleting users from the root User Group is not allowed.");
      }
      // The group is looked up through a one-element id list; if the lookup returns null or an
      // empty list, the mapping check is skipped and removal goes ahead.
      if(!_allowMembershipChangesForMappedGroup){
         List userGroups = new ArrayList();
         userGroups.add(_groupId);
         List groups = SecurityStorageManager.getInstance().retrieveUserGroups(
               userGroups, request.getStorageContext(), session);
         if (groups != null && !groups.isEmpty())
         {
            UserGroup grp = (UserGroup) groups.get(0);
            if (!StringUtils.isBlank(grp.getOtdsGroupMapping()))
               throw new BaseTeamsException(
                     "message.error.security.write.to.ldap",
                     "Membership changes are not allowed for a mapped user group. Contact system administrator.");
         }
      }
      SecurityStorageManager.getInstance().removeUserGroupUsers(this._groupId, this._users, request.getStorageContext(), session);
      
      TaskResult taskResult = new TaskResult();
      // Code 0 is only set on this path, after the removal call has returned without throwing.
      taskResult.getResultDetails().setResultCode(0);
      
      UserGroupLogMessage msg = new UserGroupLogMessage("RemoveUser", this._users, this._groupId);
      ServerLog.log(msg, request.getStorageContext(), session);
      
      // The event goes out after the server log entry, with the same user list and group id.
      SecurityEventUtil.sendGroupRemoveUsersEvent(_users, _groupId, request, session);
      
      return taskResult;

   }
}
