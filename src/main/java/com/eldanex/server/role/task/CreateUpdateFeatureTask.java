/*
 * Creates or updates a feature record and grants it to the role with id 1. Validation first
 * requires an action or a target, and forbids details without their matching action or target.
 * Execution looks the feature up by id and rejects an existing record whose custom flag is "N".
 * Otherwise it writes the record and the role mapping through the request's storage context and
 * returns the same feature.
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
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.storage.StorageContext;

/**
 * The Class CreateUpdateFeatureTask is the task which creates or updates the
 * feature.
 */
public class CreateUpdateFeatureTask extends TeamsTask<Feature> {

	/** The feature. */
	private Feature feature;
	
	private static final String OOB_FET_EDIT_ERROR= "message.error.edit.system.fet";

	/**
	 * Instantiates a new creates the update feature task.Initializes the feature
	 * 
	 * @param feature
	 *            the feature
	 */
	public CreateUpdateFeatureTask(Feature feature) {
		this.feature = feature;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Feature> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		// A null result means no record has this id yet, so the task creates rather than updates.
		FETEntity fetEntity = smFET.findById(feature.getId(), context);		
		// The flag comparison ignores case, so "n" also blocks the edit; any other value lets the
		// existing record be overwritten.
		if (fetEntity != null && fetEntity.getFeature().getCustomFET().equalsIgnoreCase("N")) {
			throw new BaseTeamsException(CreateUpdateFeatureTask.OOB_FET_EDIT_ERROR, "You cannot edit application related Function Enablement Tokens.");
		} else if(fetEntity == null) {
			fetEntity = new FETEntity();
		}		
		
		fetEntity.setFeature(feature);
		// The entity id is copied from the feature, so a later findById with the same id finds
		// this record.
		fetEntity.setId(feature.getId());
		smFET.saveOrUpdate(fetEntity, context);
		FETRoleMappingStorageManager fetManager = FETRoleMappingStorageManager.getInstance();
		FETRoleMapping mapping = new FETRoleMapping();
		mapping.setFetId(feature.getId());
		// The mapping always names role id 1, whatever the caller's session or roles.
		mapping.setRoleId(new Long(1));
		fetManager.saveOrUpdate(mapping, context);
		return ContainerUtils.createTaskResult(feature);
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
		super.assertParameterNotNull("feature", feature);
		if (feature.getAction() == null && feature.getTarget() == null) {
			super.assertParameter("feature", true, "You have to specify at least target or action");
		}
		// Example: a target set together with target details passes, but a null target with target
		// details, or a null action with action details, fails even when the other pair is
		// complete.
		if ((feature.getAction() == null && feature.getActionDetails() != null)
				|| (feature.getTarget() == null && feature.getTargetDetails() != null)) {
			super.assertParameter("feature", true, "You cannot specify details without target or action");
		}
	}
}
