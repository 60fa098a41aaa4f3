/*
 * Removes the stored inherited values of the given inherited fields for a set of containers and
 * reports true as the task result. The constructor captures the container list and field list. The
 * validation step checks that they are present before executeTask runs. executeTask converts the
 * asset ids into a plain identifier list and hands it, with the fields and the request's storage
 * context, to the InheritedMDStorageManager singleton.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Task to remove the cached inherited values of the given inherited fields for a list of containers.
 */
public class DeleteCachedInheritedValuesTask extends TeamsTask<Boolean> {
	
	/**
	 * Fields whose inherited values are removed; passed unchanged to the storage manager.
	 */
	private List<TeamsIdentifier> inheritedFields = null;	 
	/**
	 * Containers to clear; only its asset id array is read.
	 */
	private NestedTreeUtils.UoiList uoiIds = null;	
	
	public DeleteCachedInheritedValuesTask(NestedTreeUtils.UoiList uoiIds, List<TeamsIdentifier> inheritedFields){
		this.inheritedFields = inheritedFields;
		this.uoiIds = uoiIds;
	}

	/**
	 * Rejects a null field list, a null container list or a null asset id array before executeTask
	 * runs.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("inheritedFields", inheritedFields);
		super.assertParameterNotNull("inheritedFields", this.uoiIds);
		super.assertParameterNotNull("inheritedFields", this.uoiIds.getAssetIds());
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		List<AssetIdentifier> assetIdsList  = Arrays.asList(this.uoiIds.getAssetIds());
		List<TeamsIdentifier> containersIdsList = new ArrayList<TeamsIdentifier>();
		// Each AssetIdentifier is added to a List<TeamsIdentifier>, because that is the list type
		// the storage call takes.
		for (AssetIdentifier assetId : assetIdsList) {
			containersIdsList.add(assetId);
		}
		// With an empty asset id array the storage call is skipped and the task still reports
		// true.
		if(containersIdsList != null && containersIdsList.size() > 0) {			
			InheritedMDStorageManager.getInstance().removeInheritedValuesForContainers(containersIdsList, inheritedFields, request.getStorageContext());		
		}   
		// True whenever the method returns normally; a storage failure leaves through the thrown
		// BaseTeamsException instead.
		return ContainerUtils.createTaskResult(true);
	}
	

}
