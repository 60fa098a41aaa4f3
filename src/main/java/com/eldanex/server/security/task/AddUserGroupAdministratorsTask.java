/*
 * Adds administrators to a user group, as a SecurityTask step. It requires a non-null group id and
 * a non-empty user list, an edit lock held by the caller and the caller's edit access. It rejects
 * the system root group, then passes the list unchanged to SecurityStorageManager. A log event
 * follows, and the result carries code 0.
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

public class AddUserGroupAdministratorsTask extends SecurityTask
{
   private static final Log log = LogFactory.getLog(AddUserGroupAdministratorsTask.class);

   /**
    * Stores the arguments only; all validation is deferred to executeTask.
    */
   public AddUserGroupAdministratorsTask(TeamsNumberIdentifier groupid, List users) 
   {
      this._users = users;
      this._groupId = groupid;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.debug("ExecuteTask.");

      // Validate parameters
      assertParameterNotNull("GroupId", _groupId);
      // Unlike the policy variant, element types are not checked; the list reaches storage and the
      // log message as given.
      assertListNotEmpty("Users", _users);

      // Assert the group is locked.
      assertUserGroupIsLocked(_groupId, request.getStorageContext(), session, "AddUserGroupAdministratorsTask");

      // Assert caller has edit access.
      assertUserHasUserGroupEditAccess(_groupId, request.getStorageContext(), session, "AddUserGroupAdministratorsTask");

      // The root-group rule is applied only after the lock and access checks, so a caller failing
      // those gets their error instead of this one.
      if (UserGroup.isSystemRootUserGroup(this._groupId)) {
         throw new BaseTeamsException("message.error.security.user.group.no.root.admins", "Adding administrators to the root User Group is not allowed.");
      }

      // Add the administrators.
      SecurityStorageManager.getInstance().addUserGroupAdministrators(_groupId, _users, request.getStorageContext(), session);

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode(0);

      // log event
      UserGroupLogMessage msg = new UserGroupLogMessage("AddAdministrator", _users, _groupId);
      ServerLog.log(msg, request.getStorageContext(), session);



      return taskResult;
   }

   /**
    * Starts as null and is assigned by the constructor.
    */
   private List _users = null;
   private TeamsNumberIdentifier _groupId;
}
