/*
 * Stores a feature definition, inserting a new entity or overwriting the stored one with the same
 * id. An existing feature whose custom flag is "N" is refused with an error instead of being
 * changed. Validation requires a non-null feature that names a target or an action, and it forbids
 * details for a missing target or action.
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

/**
 * Task for creating or updating features.
 * 
 */
public class CreateUpdateFeatureTask extends TeamsTask<Feature>{
	private Feature feature;
	/**
	 * Message key for the error raised when an existing non-custom feature would be edited.
	 */
	private static final String OOB_FET_EDIT_ERROR = "message.error.edit.system.fet";

	public CreateUpdateFeatureTask(Feature feature){
		this.feature = feature;
	}

	@Override
	protected TaskResult<Feature> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		
		
		
		//Can't edit OOB FET
		FETEntity fetEntity = smFET.findById(feature.getId(), context);
		if (fetEntity != null){
			// equalsIgnoreCase means both "N" and "n" mark a feature that cannot be edited; any
			// other flag value lets the update continue.
			if (fetEntity.getFeature().getCustomFET().equalsIgnoreCase("N")){
				throw new BaseTeamsException(OOB_FET_EDIT_ERROR, "You cannot edit application related Function Enablement Tokens.");
			}
		}else{			
			// No feature is stored under this id, so a fresh entity is built and then saved as
			// new.
			fetEntity = new FETEntity();			
		}
		
		fetEntity.setFeature(feature);
		// The entity's id is copied from the feature, so later lookups by feature id find this
		// entity.
		fetEntity.setId(feature.getId());

		smFET.saveOrUpdate(fetEntity, context);
		
		// Returns the same feature object the caller passed in.
		return ContainerUtils.createTaskResult(feature);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("feature", feature);
		if(feature.getAction() == null && feature.getTarget() == null){
			super.assertParameter("feature", true, "You have to specify at least target or action");
		}
		// Rejects action details without an action and target details without a target. For
		// example, a target plus target details with no action passes.
		if((feature.getAction() == null && feature.getActionDetails() != null) || 
				(feature.getTarget() == null && feature.getTargetDetails() != null)){
			super.assertParameter("feature", true, "You cannot specify details without target or action");
		}
	}

	
}
