package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This task class will help us to delete multiple features one or more based on
 * a feature entity manager.
 */
public class DeleteFeaturesTask extends TeamsTask<Boolean> {
	
	/** The id's of the features to be deleted. */
	private List<TeamsIdentifier> featureIds;

	/**
	 * Instantiates a new delete features task. Here the id's of the features to
	 * be removed are initialized
	 * 
	 * @param featureIds
	 *            the feature ids
	 */
	public DeleteFeaturesTask(List<TeamsIdentifier> featureIds) {
		this.featureIds = featureIds;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (!session.isSystemAdministrator()) {
			throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to change features: "
					+ session.getLoginName());
		}
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		FETRoleMappingStorageManager smFETRole = FETRoleMappingStorageManager.getInstance();
		List<FETEntity> listofFetEntity = smFET.retrieveAllFETEntityByKey(featureIds, context);
		List<TeamsIdentifier> systemFETs = new ArrayList<TeamsIdentifier>();
		for (TeamsIdentifier fetid : featureIds) {
			for (FETEntity entity : listofFetEntity) {
				if (entity.getId().equals(fetid)) {
					if (entity.getFeature().getCustomFET().equalsIgnoreCase("N")) {
						systemFETs.add(fetid);
						break;
					}
				}				
			}
		}
		featureIds.removeAll(systemFETs);
		if(systemFETs.size() > 0){
			throw new BaseTeamsException("message.error.cannot.delete.system.fet", "System Functional Enablement Token could not be deleted");
		}
		for (TeamsIdentifier id : featureIds) {
			smFETRole.deleteMappingsForFET(context, id);
		} 
		smFET.deleteByKey(featureIds, context);
		return ContainerUtils.createTaskResult(Boolean.TRUE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
	 * (com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("featureIds", featureIds);
	}
}
