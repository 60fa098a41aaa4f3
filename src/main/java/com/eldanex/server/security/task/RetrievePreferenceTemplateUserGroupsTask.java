/*
 * Returns the ids of the user groups tied to one preference template, as the security storage
 * manager reports them. The template id must be non-null, which validateRequestAndParameters
 * checks. executeTask passes the storage manager's list through unchanged with result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve User Groups associated with a given PreferenceTemplate.
 */
public class RetrievePreferenceTemplateUserGroupsTask extends TeamsTask<List<TeamsNumberIdentifier>>
{
  private static final Log log = LogFactory.getLog(RetrievePreferenceTemplateUserGroupsTask.class);

  /**
   * Id of the preference template whose user groups are looked up.
   */
  private TeamsNumberIdentifier _preferenceTemplateId;
  

  public RetrievePreferenceTemplateUserGroupsTask(TeamsNumberIdentifier preferenceTemplateId)
  {
    _preferenceTemplateId = preferenceTemplateId;
  }


  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    assertParameterNotNull("preferenceTemplateId", _preferenceTemplateId);
  }


  protected TaskResult<List<TeamsNumberIdentifier>> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug("<<<RetrievePreferenceTemplateUserGroupsTask.");
    
    // Only the storage context is passed, not the session; the returned list becomes the result
    // object as is, with no null or empty check.
    List<TeamsNumberIdentifier> userGroupIds = SecurityStorageManager.getInstance().retrievePreferenceTemplateUserGroups(_preferenceTemplateId, request.getStorageContext());
                           
    TaskResult<List<TeamsNumberIdentifier>> taskResult = new TaskResult<List<TeamsNumberIdentifier>>();
    taskResult.getResultDetails().setResultCode(0);
    taskResult.setResultObject(userGroupIds);

    log.debug("<<<RetrievePreferenceTemplateUserGroupsTask.");
    return taskResult;
  }
}
