/*
 * Deletes features by id, for system administrators only, and returns true when done. The
 * feature-role mappings for each id are removed first, and then all the features are deleted in
 * one call.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

/**
 * Delete Features
 * 
 */
public class DeleteFeaturesTask extends TeamsTask<Boolean> {

	private List<TeamsIdentifier> featureIds;
	
	public DeleteFeaturesTask(List<TeamsIdentifier> featureIds){
		this.featureIds = featureIds;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Non-administrators get an error before any storage is touched.
		if(!session.isSystemAdministrator()){
    		throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to " +
    				"change features: "+session.getLoginName());    		
    	}
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		FETRoleMappingStorageManager smFETRole = FETRoleMappingStorageManager.getInstance();
		
		//ever time a FET is deleted delete all mappings
		for(TeamsIdentifier id : featureIds){
			smFETRole.deleteMappingsForFET(context, id);
		}
		// Runs only after every mapping for these ids has been removed. featureIds must be
		// non-null, as the validation method asserts.
		smFET.deleteByKey(featureIds, context);
		return ContainerUtils.createTaskResult(Boolean.TRUE);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("featureIds", featureIds);
	}

}
