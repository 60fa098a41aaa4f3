/*
 * Loads assets by id and keeps only those that are containers. A single RetrieveAssetsAndDataTask
 * call fetches every id with the given data load request. The resulting AssetEntity array is then
 * filtered by data type, and each match's asset is cast to Container, keeping array order.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContainersByIdTask extends TeamsTask<List<Container>> {
	private static final Log log = LogFactory.getLog(GetPathTask.class);
	private List<AssetIdentifier> containerIds;
	private AssetDataLoadRequest dataLoadrequest;
	
	public GetContainersByIdTask(List<AssetIdentifier> containerIds, AssetDataLoadRequest dataLoadRequest){
		this.containerIds=containerIds;
		this.dataLoadrequest=dataLoadRequest;
	}
	
	/**
	 * No checks are made here, so containerIds must be non-null before execution because toArray
	 * is called on it directly.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetContainersByIdTask()");
		ArrayList<Container> containerList = null;
		
		RetrieveAssetsAndDataTask retrieveTask = new RetrieveAssetsAndDataTask(containerIds.toArray(new AssetIdentifier[containerIds.size()]), dataLoadrequest);
		TaskResult result = retrieveTask.execute(request, session);
		// A failed retrieval becomes a BaseTeamsException rather than an empty list.
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("message.error.container.unable-to-get-containers","Unable to get containers");
		}

		AssetEntity[] entities = (AssetEntity[]) result.getResultObject();
		
		containerList = new ArrayList<Container>();
		for(int i=0;i<entities.length;i++){
			// Null entries are skipped, and the data type is compared case-insensitively with the
			// CONTAINER name, so ids that resolve to plain assets are left out of the list without
			// any error.
			if(entities[i]!=null && UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(entities[i].getDataType()))
			containerList.add((Container)entities[i].getAsset());
		}
		TaskResult containerResult = new TaskResult<List<Container>>();
		containerResult.setResultObject(containerList);
		log.trace("<<GetContainersByIdTask()");
		return containerResult;
	}

}
