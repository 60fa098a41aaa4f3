/*
 * Lists the features that are enabled for one role. executeTask asks FETStorageManager for the
 * role's enabled FET entities, keyed by the long value of roleId. It then returns each entity's
 * feature in the order the storage manager gave them, with result code 0.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Feature;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves all enabled features for a role
 * 
 */

public class RetrieveEnabledFeaturesForRoleTask extends
		TeamsTask<List<Feature>> {

	private static final Log log = LogFactory
			.getLog(RetrieveEnabledFeaturesForRoleTask.class);

	/**
	 * Set only by the constructor; validateRequestAndParameters applies no checks to it.
	 */
	private RoleIdentifier roleId;

	public RetrieveEnabledFeaturesForRoleTask(RoleIdentifier roleId) {
		this.roleId = roleId;
	}

	/**
	 * @see TeamsTask#executeTask(TaskRequest,SecuritySession)
	 */
	@Override
	protected TaskResult<List<Feature>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveEnabledFeaturesForRoleTask");

		// prepare the outcome
		StorageContext context = request.getStorageContext();

		// If no entities come back, the task returns this list empty rather than null.
		List<Feature> enabledFeaturesList = new ArrayList<Feature>();
		List<FETEntity> fetEntities = FETStorageManager.getInstance()
				.retrieveAllEnabledFETEntityForRole(roleId.asLong(), context);
		// Adds one feature per entity, so any duplicate features among the entities stay
		// duplicated in the result.
		for (FETEntity fetEntity : fetEntities) {
			enabledFeaturesList.add(fetEntity.getFeature());
		}

		TaskResult<List<Feature>> taskResult = new TaskResult<List<Feature>>();
		taskResult.setResultObject(enabledFeaturesList);
		// set the result details
		taskResult.getResultDetails().setResultCode(0);
		log.trace("<<RetrieveEnabledFeaturesForRoleTask");
		return taskResult;
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// No specific validations required
	}
}
