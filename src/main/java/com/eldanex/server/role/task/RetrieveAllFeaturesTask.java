/*
 * Loads every stored feature entity and returns the Feature each one holds. The task applies no
 * filtering and no permission check.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Feature;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Task to retrieve all features.
 * 
 */
public class RetrieveAllFeaturesTask extends TeamsTask<List<Feature>>{

	@Override
	protected TaskResult<List<Feature>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		
		// The order of the result follows the order in which retrieveAll returns the entities.
		List<FETEntity> exisitingFETs = smFET.retrieveAll(context);
		// The list is presized to the entity count, since exactly one Feature is added for each
		// entity.
		List<Feature> result = new ArrayList<Feature>(exisitingFETs.size());
		for(FETEntity entity : exisitingFETs){
			result.add(entity.getFeature());
		}
		return ContainerUtils.createTaskResult(result);
	}

	/**
	 * The task takes no parameters, so there is nothing to validate.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
