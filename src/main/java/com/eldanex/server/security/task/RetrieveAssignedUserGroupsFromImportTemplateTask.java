/*
 * Returns the names of the user groups assigned to one import template, looked up by template id
 * through the security storage manager. The id is checked for null in the validation hook, and
 * executeTask passes it, with the request's storage context, to the storage call, whose list
 * becomes the result object.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

public class RetrieveAssignedUserGroupsFromImportTemplateTask 	extends TeamsTask<List<String>>
{

	/**
	 * Set only by the constructor and never reassigned.
	 */
	private TeamsIdentifier templateId;

	public RetrieveAssignedUserGroupsFromImportTemplateTask(TeamsIdentifier templateId)
    {
	    super();
	    this.templateId = templateId;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("templateId", this.templateId);
	}

	@Override
	protected TaskResult<List<String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		TaskResult<List<String>> result = new TaskResult<List<String>>();

		// Only the storage context is passed here; the session is not part of this lookup.
		List<String> userGroups = SecurityStorageManager.getInstance().retrieveAssignedUserGroupsList(templateId, request.getStorageContext());

		result.setResultObject(userGroups);

		return result;

	}


}
