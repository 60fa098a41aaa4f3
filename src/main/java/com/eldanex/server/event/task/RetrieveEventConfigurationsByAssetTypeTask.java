/*
 * Looks up the event configurations stored for one asset type, keyed by event id, and returns the
 * storage manager's map as the task result. The asset type passed to the constructor must be
 * non-null. The session argument is not stored, and the lookup uses the request's storage context.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

import java.util.List;
import java.util.Map;

public class RetrieveEventConfigurationsByAssetTypeTask extends TeamsTask<Map<TeamsIdentifier,EventConfiguration>> {
	
	private String _assetType;
	
	public RetrieveEventConfigurationsByAssetTypeTask(String assetType, SecuritySession session)
	{
		_assetType = assetType;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetType", _assetType);		
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier,EventConfiguration>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult<Map<TeamsIdentifier,EventConfiguration>> result= new TaskResult<Map<TeamsIdentifier,EventConfiguration>>();
		// Whatever map the storage manager returns, including an empty one, becomes the result
		// object without being copied or filtered.
		Map<TeamsIdentifier,EventConfiguration> resultList = EventStorageManager.getInstance().retrieveEventConfigurationByAssetType(_assetType, request.getStorageContext());		
		result.setResultObject(resultList);
		return result;
	}
}
