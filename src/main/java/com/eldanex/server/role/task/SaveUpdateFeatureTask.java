/*
 * Inserts or updates a list of features for system administrators only. Stored features are loaded
 * into a map keyed by id. Each incoming feature is then sorted into a new or an existing entity
 * list, an id is generated where a feature has none, and its data is copied in through setFeature.
 * New entities are saved before existing ones are updated, and the input list is returned with any
 * generated ids filled in. Validation requires each feature to be non-null and to name a target or
 * an action, and allows details only alongside the matching target or action.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task to update or insert {@link Feature}s as requested. Will also generate
 * unique ids for those that don't have them.
 * 
 */
public class SaveUpdateFeatureTask extends TeamsTask<List<Feature>> {

	/**
	 * Caller's list; executeTask writes generated ids back into these Feature objects, and the
	 * same list becomes the result.
	 */
	private List<Feature> features;

	public SaveUpdateFeatureTask(List<Feature> features) {
		this.features = features;
	}

	@Override
	protected TaskResult<List<Feature>> executeTask(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
		if (!session.isSystemAdministrator()) {
			throw new BaseTeamsException(
					"message.error.security.user.group.no.edit.access",
					"User does not have permission to change features: "
							+ session.getLoginName());
		}
		StorageContext context = req.getStorageContext();
		// get all existing fets
		FETStorageManager smFET = FETStorageManager.getInstance();
		// The half-size capacities are only an initial split estimate; the lists grow as needed.
		List<FETEntity> newList = new ArrayList<FETEntity>(features.size() / 2);
		List<FETEntity> existingList = new ArrayList<FETEntity>(
				features.size() / 2);

		Map<TeamsIdentifier, FETEntity> exisitingFETs = FETUtils
				.getExisitingFETs(smFET, context);
		for (Feature f : features) {
			// if no id or no record with given id then create a new record
			FETEntity next = null;
			// A feature whose id is not found in storage falls through to the new-entity branch
			// and keeps its given id.
			if (f.getId() != null) {
				next = exisitingFETs
						.get(f.getId());
				if (next != null) {
					existingList.add(next);
				}
			}
			if (next == null) {
				next = new FETEntity();
				// generate unique Id if required
				if (f.getId() == null) {
					// The id is set on the Feature itself, so the returned list shows the id that
					// was stored.
					f.setId(TeamsIdUtil
							.generateUniqueId());
				}
				next.setId(f.getId());
				newList.add(next);
			}
			// This runs for both branches, so existing entities are overwritten with the incoming
			// feature data before the update call.
			next.setFeature(f);
		}
		// Both calls receive their lists even when they are empty.
		smFET.saveNew(newList, context);
		smFET.update(existingList, context);
		return ContainerUtils.createTaskResult(features);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
		
		for (Feature f : features) {
			super.assertParameterNotNull("feature", f);
			// For example, a feature with neither action nor target fails here, and one with
			// target details but no target fails the next check.
			if (f.getAction() == null && f.getTarget() == null) {
				super.assertParameter("feature", true,
						"you have to specify at least target or action");
			}
			if((f.getAction() == null && f.getActionDetails() != null) ||
					(f.getTarget() == null && f.getTargetDetails() != null)){
				super.assertParameter("feature", true,
				"you can not specify details without target or action");
			}
		}
		
	}
}
