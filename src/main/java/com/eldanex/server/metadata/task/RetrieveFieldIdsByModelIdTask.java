/*
 * Returns the field ids linked to one model id, fetched from the metadata storage manager in the
 * request's storage context. Validation rejects a null model id through assertParameterNotNull.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.List;

public class RetrieveFieldIdsByModelIdTask extends TeamsTask<List<String>>
{
	/**
	 * The model Id.
	 */
	public String modelId = null;

	public RetrieveFieldIdsByModelIdTask (String modelId)
	{
		this.modelId = modelId;
	}

	@Override
	protected TaskResult<List<String>> executeTask (TaskRequest request, SecuritySession sectionSession) throws BaseTeamsException
	{
		TaskResult<List<String>> taskResult = new TaskResult<List<String>>();

		// The list from storage is set on the result exactly as returned, without copying or
		// filtering.
		List<String> fieldIds = MetadataEntityStorageManager.getInstance().retrieveFieldIdsByModelId(modelId, request.getStorageContext());
		taskResult.setResultObject(fieldIds);

		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters (TaskRequest request, SecuritySession session) 
	                                                            throws BaseTeamsException
	{	
		// Checked here because executeTask passes modelId straight into the storage query.
		super.assertParameterNotNull("modelId", modelId);
	}

}
