/*
 * Looks up the child user groups of one group. The child ids come from the permissions storage,
 * then the full group records are fetched from security storage in one call. The group id must be
 * non-null, which validateRequestAndParameters checks. When the group has no children the result
 * object is null, not an empty list.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Task to retrieve the Child User Groups for a given User Group ID.
 */
public class RetrieveAllChildUserGroupsTask extends TeamsTask<List<UserGroup>>
{
  private static final Log log = LogFactory.getLog(RetrieveAllChildUserGroupsTask.class);

  /**
   * Id of the parent group whose children are retrieved.
   */
  private TeamsNumberIdentifier _userGroupId;


  public RetrieveAllChildUserGroupsTask(TeamsNumberIdentifier userGroupId)
  {
    _userGroupId = userGroupId;
  }


  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    assertParameterNotNull("userGroupId", _userGroupId);
  }


  protected TaskResult<List<UserGroup>> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug("<<<RetrieveAllChildUserGroupsTask");

    // Only the storage context is passed here; the session is used only when loading the group
    // records.
    TeamsNumberIdentifier[] childGroupIds = PermissionsStorageManager.getInstance().getChildUserGroupIds(_userGroupId,
                                                                                                         request.getStorageContext());

    // Stays null when the id array is null or empty, so callers must handle a null result object.
    List<UserGroup> childUserGroups = null;
    if (childGroupIds != null && childGroupIds.length > 0)
    {
      // Arrays.asList wraps the id array in a fixed-size list view for the lookup.
      childUserGroups = SecurityStorageManager.getInstance().retrieveUserGroups(Arrays.asList(childGroupIds),
                                                                                request.getStorageContext(),
                                                                                session);
    }

    TaskResult<List<UserGroup>> taskResult = new TaskResult<List<UserGroup>>();
    taskResult.getResultDetails().setResultCode(0);
    taskResult.setResultObject(childUserGroups);

    log.debug("<<<RetrieveAllChildUserGroupsTask");
    return taskResult;
  }
}
