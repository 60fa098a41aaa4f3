/*
 * Returns the model ids linked to one field id, the reverse of the field-ids-by-model lookup, read
 * from the metadata storage manager in the request's storage context. Validation rejects a null
 * field id through assertParameterNotNull.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.List;

public class RetrieveModelIdsByFieldIdTask extends TeamsTask<List<String>>
{
	/**
	 * The field Id.
	 */
	public String fieldId = null;

	public RetrieveModelIdsByFieldIdTask (String fieldId)
	{
		this.fieldId = fieldId;
	}

	@Override
	protected TaskResult<List<String>> executeTask (TaskRequest request, SecuritySession sectionSession)
			throws BaseTeamsException
	{
		TaskResult<List<String>> taskResult = new TaskResult<List<String>>();

		// The storage manager's list becomes the result object unchanged, with no filtering or
		// copying.
		List<String> modelIds = MetadataEntityStorageManager.getInstance().retrieveModelIdsByFieldId(fieldId,
		                                                                                       request.getStorageContext());
		taskResult.setResultObject(modelIds);

		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters (TaskRequest request,
	                                             SecuritySession session) throws BaseTeamsException
	{
		// Checked here because executeTask hands fieldId directly to the storage query.
		super.assertParameterNotNull("fieldId", fieldId);
	}

}
