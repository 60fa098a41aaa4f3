/*
 * Returns, as the task result, the map from content type strings to sets of transformer
 * identifiers that TransformerStorageManager builds for export transformers in the request's
 * storage context.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import java.util.Map;
import java.util.Set;

public class RetrieveTransformerContentTypeMapTask extends TeamsTask<Map<String, Set<TeamsIdentifier>>> {

	/**
	 * No checks are made because the task holds no parameters of its own; executeTask uses only
	 * the request's storage context and passes the map through unchanged.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
	
	@Override
	protected TaskResult<Map<String, Set<TeamsIdentifier>>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		TaskResult<Map<String, Set<TeamsIdentifier>>> result = new TaskResult<Map<String,Set<TeamsIdentifier>>>();

        result.setResultObject(TransformerStorageManager.getInstance().retrieveContentTypeToExportTransformerMap(request.getStorageContext()));
        
		return result;
	}
}
