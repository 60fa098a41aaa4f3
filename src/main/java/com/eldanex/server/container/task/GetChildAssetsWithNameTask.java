/*
 * Asks LinkMatrixStorageManager for the children of one container whose names match the given
 * names, and returns those asset identifiers as the task result.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.List;

public class GetChildAssetsWithNameTask extends TeamsTask<List<AssetIdentifier>>
{
	
	TeamsIdentifier _containerId;
	List<String> _assetNames;
	
	public GetChildAssetsWithNameTask(TeamsIdentifier containerId,List<String> assetNames)
	{
		this._containerId = containerId;
		this._assetNames = assetNames;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the container id is checked; the name list is passed on as given, whether null or
		// empty.
		super.assertParameterNotNull("Parent Container Id",this._containerId);
		
	}

	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		LinkMatrixStorageManager storageManager = LinkMatrixStorageManager.getInstance();  
		request.getStorageContext();
		// The returned list becomes the result object as it is, with no further filtering in this
		// task.
		List<AssetIdentifier> contPaths = storageManager.getChildremMatchingName(this._containerId,this._assetNames,request.getStorageContext(), session); 
		
		TaskResult<List<AssetIdentifier>> result = new TaskResult<List<AssetIdentifier>>();
		result.setResultObject(contPaths);
		return result;
		
	}
	
}
