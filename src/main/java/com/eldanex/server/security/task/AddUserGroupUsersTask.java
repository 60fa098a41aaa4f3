/*
 * Adds a list of users to one existing user group after a fixed series of guards, then writes an
 * audit record and publishes a group event. executeTask first checks the group id and the user
 * list. It then requires the caller's lock and edit access on the group and refuses the system
 * root group. Unless the task was built to allow it, it also refuses a group whose
 * getOtdsGroupMapping value is not blank. Membership is stored only after all guards pass, so a
 * rejection leaves the group unchanged, and event publishing runs last.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupConstants;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.log.UserGroupLogMessage;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.util.SecurityEventUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add a list of users to an existing user group.
 */
public class AddUserGroupUsersTask extends SecurityTask
{
  private static final Log log = LogFactory.getLog(AddUserGroupUsersTask.class);
  private List                         _users;
  private TeamsNumberIdentifier        _groupId;

  /**
   * Defaults to false, so the two-argument constructor always applies the mapped-group check; only
   * the three-argument constructor given true skips it.
   */
  private boolean _allowMembershipChangesForMappedGroup = false;

  public AddUserGroupUsersTask(TeamsNumberIdentifier groupId, List users)
  {
    _users   = users;
    _groupId = groupId;
  }

  public AddUserGroupUsersTask(TeamsNumberIdentifier groupId, List users, boolean allowMembershipChangesForMappedGroup)
  {
    _users   = users;
    _groupId = groupId;

    _allowMembershipChangesForMappedGroup = allowMembershipChangesForMappedGroup;
  }


  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug("ExecuteTask.");

    assertParameterNotNull("GroupId", _groupId);
    assertListNotEmpty("Users", _users);
    // Lock and access are asserted before the root-group and mapping checks, so those failures are
    // reported first for any group.
    assertUserGroupIsLocked(_groupId,
                            request.getStorageContext(),
                            session, "AddUserGroupUsersTask");
    assertUserHasUserGroupEditAccess(_groupId,
                                     request.getStorageContext(),
                                     session, "AddUserGroupUsersTask");

    if (UserGroup.isSystemRootUserGroup(_groupId))
    {
      throw new BaseTeamsException("message.error.security.user.group.no.root.users",
                                   "Adding users to the root User Group is not allowed.");
    }

    // Check to see if the group is a mapped group
    if(!_allowMembershipChangesForMappedGroup)
    {
      // The storage call takes a list of ids, so the single group id is wrapped in a one-element
      // list and only the first returned group is inspected.
      List userGroups = new ArrayList();
      userGroups.add(_groupId);
      List groups = SecurityStorageManager.getInstance().retrieveUserGroups(userGroups,
                                                                            request.getStorageContext(),
                                                                            session);
      // If the lookup returns null or an empty list, no mapping check is made and the add goes
      // ahead.
      if(groups != null && !groups.isEmpty())
      {
        UserGroup grp = (UserGroup) groups.get(0);

        if(!StringUtils.isBlank(grp.getOtdsGroupMapping()))
        {
          throw new BaseTeamsException("message.error.security.write.to.ldap",
                                                        "Membership changes are not allowed for a mapped user group. Contact system administrator.");
        }
      }
    }

    SecurityStorageManager.getInstance().addUserGroupUsers(_groupId, _users,
                                                           request.getStorageContext(),
                                                           session);

    // if we didn't get an exception with the db call then send back success!
    TaskResult taskResult = new TaskResult();
    // Result code 0 marks success; any storage failure has already thrown before this point.
    taskResult.getResultDetails().setResultCode(0);

    // The audit message records the action name "AddUser" with the whole user list and the target
    // group id.
    UserGroupLogMessage msg = new UserGroupLogMessage("AddUser", _users, _groupId);

    ServerLog.log(msg, request.getStorageContext(), session);

    // Runs after the audit log, so the log entry exists even when the event cannot be published.
    sendUserGroupEvent(request, session);

    return taskResult;
  }

  private void sendUserGroupEvent(TaskRequest request, SecuritySession session)
  {
    try
    {
      RetrieveUserGroupParentageTask task = new RetrieveUserGroupParentageTask(_groupId);
      TaskResult<List<UserGroup>> results = task.execute(request, session);

      List<UserGroup> ugList = results.getResultObject();
      // The first entry of the parentage list is taken as the root. When that entry is the
      // Everyone group, the entry at index size-2 is used instead: for a list [Everyone, A, B] the
      // root becomes A, and for a list holding only Everyone it becomes null.
      UserGroup rootUserGroup = ugList.get(0);

      if (UserGroupConstants.EVERYONE_USER_GROUP_ID.equalsId(rootUserGroup.getId()))
      {
        if (ugList.size() > 1)
        {
          rootUserGroup = ugList.get(ugList.size()-2);
        }
        else
        {
          rootUserGroup = null;
        }
      }

      // a little ugly need to re-query UG's for old/new UG
      List<TeamsNumberIdentifier> groupIdList = new ArrayList<TeamsNumberIdentifier>();
      groupIdList.add(_groupId);
      TeamsTask<List<UserGroup>> groupTask = new RetrieveUserGroupsTask(groupIdList,
                                                                        session);
      groupTask.execute(request, session);
      List<UserGroup> groupList = results.getResultObject();

      UserGroup userGroup = groupList.get(groupList.size() - 1);
      SecurityEventUtil.sendGroupAddUsersEvent(_users,
                                               userGroup, rootUserGroup,
                                               session);
    }
    catch (BaseTeamsException bte)
    {
      // Only BaseTeamsException is caught, and it is logged without its cause; the membership
      // change already stored is not undone.
      log.error("Unable to publish UserGroup event");
    }
  }
}
