/*
 * Adds member users to one user group. executeTask checks for a group id and a non-empty list, the
 * group's edit lock and the caller's edit access, and rejects the system root group. Unless the
 * caller opted out, it also rejects a group carrying a non-blank OTDS group mapping, before
 * handing the list to SecurityStorageManager and writing an "AddUser" audit entry. The two
 * constructors differ only in whether that opt-out flag is set.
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

public class AddUserGroupUsersTask extends SecurityTask
{
   private static final Log log = LogFactory.getLog(AddUserGroupUsersTask.class);

   /**
    * Leaves the opt-out flag at false, so the mapped-group check runs.
    */
   public AddUserGroupUsersTask(TeamsNumberIdentifier groupid, List users)
   {
      this._users = users;
      this._groupId = groupid;
   }

   public AddUserGroupUsersTask(TeamsNumberIdentifier groupid, List users,
       boolean allowMembershipChangesForMappedGroup)
   {
      this._users = users;
      this._groupId = groupid;
      this._allowMembershipChangesForMappedGroup = allowMembershipChangesForMappedGroup;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
       throws BaseTeamsException
   {
      log.debug("ExecuteTask.");

      // Validate parameters
      assertParameterNotNull("GroupId", _groupId);
      assertListNotEmpty("Users", _users);

      // Assert the group is locked.
      assertUserGroupIsLocked(_groupId, request.getStorageContext(), session, "AddUserGroupUsersTask");

      // Assert user has edit access.
      assertUserHasUserGroupEditAccess(_groupId, request.getStorageContext(), session, "AddUserGroupUsersTask");

      // The root group always fails here, but only after the lock and access assertions have
      // passed.
      if (UserGroup.isSystemRootUserGroup(this._groupId)) {
         throw new BaseTeamsException("message.error.security.user.group.no.root.users", "Adding users to the root User Group is not allowed.");
      }

      // check if membership change is allowed
      if (!this._allowMembershipChangesForMappedGroup)
      {
         // check if this is a mapped group; if not, we don't care
         List userGroups = new ArrayList();
         // The group is fetched through the list-based retrieval, so its id goes in a one-element
         // list and only the first returned group is inspected.
         userGroups.add(_groupId);
         List groups = SecurityStorageManager.getInstance().retrieveUserGroups(userGroups, request.getStorageContext(), session);

         // A null or empty result skips the check, so the users are still added.
         if ((groups != null) && (!groups.isEmpty()))
         {
            UserGroup grp = (UserGroup)groups.get(0);

            // isBlank treats null, "" and whitespace-only as unmapped; any other value, e.g.
            // "abc", blocks the change.
            if (!StringUtils.isBlank(grp.getOtdsGroupMapping()))
            {
               throw new BaseTeamsException("message.error.security.write.to.ldap", "Membership changes are not allowed for a mapped user group. Contact system administrator.");

            }
         }
      }

      // Add the users.
      SecurityStorageManager.getInstance().addUserGroupUsers(this._groupId, this._users, request.getStorageContext(), session);

      TaskResult taskResult = new TaskResult();
      // Result code 0 is set only after the store succeeds; every earlier check throws instead.
      taskResult.getResultDetails().setResultCode(0);

      // log event
      UserGroupLogMessage msg = new UserGroupLogMessage("AddUser", _users, _groupId);
      ServerLog.log(msg, request.getStorageContext(), session);


      return taskResult;
   }

   /** Holds value of property users. */
   private List _users = null;

   /** Holds value of property groupId. */
   private TeamsNumberIdentifier _groupId;

   /** Flag to indicate if membership changes are allowed for mapped groups */
   private boolean _allowMembershipChangesForMappedGroup = false;
}
