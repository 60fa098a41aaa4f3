/*
 * Returns the list of all activity placements, cached under ACTIVITY_INFO/ACTIVITY_PLACEMENTS. On
 * a cache miss the placement entities are read from storage. Each placement gets its entity's id
 * as its activity definition id, and its location entities are collected into a set. The finished
 * list is then cached. A cached list is returned as is, so this task does not read storage again
 * while the entry is present.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityPlacement;
import com.weldero.activity.ActivityPlacementList;
import com.weldero.server.activity.entity.ActivityPlacementEntity;
import com.weldero.server.activity.entity.ActivityPlacementLocationEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all activity placements, using the cache when available.
 */
public class RetrieveActivityPlacementsTask extends TeamsTask<ActivityPlacementList> {
	private static final Log log = LogFactory.getLog(CreateActivityDefinitionTask.class);

	/**
	 * No parameters are held, so validation has nothing to check.
	 */
	public RetrieveActivityPlacementsTask() {
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// No validation required.
	}

	@Override
	protected TaskResult<ActivityPlacementList> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		log.debug("Retrieving all activity placements");
		ActivityPlacementList activityPlacementList = (ActivityPlacementList) CacheManager.getInstance().getCachedObject(
				"ACTIVITY_INFO", "ACTIVITY_PLACEMENTS");

		if (activityPlacementList == null) {
			List<ActivityPlacementEntity> activityPlacementEntities = ActivityStorageManager.getInstance()
					.retrieveActivityPlacementEntities(request.getStorageContext());
			// When storage returns null or no entities, nothing is cached and the result object is
			// null, so the next call queries storage again.
			if (activityPlacementEntities != null && activityPlacementEntities.size() > 0) {
				activityPlacementList = new ActivityPlacementList();
				List<ActivityPlacement> activityPlacements = new ArrayList<ActivityPlacement>();
				for (ActivityPlacementEntity activityPlacementEntity : activityPlacementEntities) {
					ActivityPlacement activityPlacement = activityPlacementEntity.getActivityPlacement();
					// The placement entity's own id is used as the activity definition id.
					activityPlacement.setActivityDefinitionId(activityPlacementEntity.getEntityId());
					// Placements whose entity has no location collection keep whatever locations
					// they already carried.
					if (activityPlacementEntity.getActivityPlacementLocations() != null) {
						// The set drops duplicates, so two location entities with the same string
						// end up as one entry.
						Set<String> locations = new HashSet<String>();
						for (ActivityPlacementLocationEntity activityPlacementLocationEntity : activityPlacementEntity
								.getActivityPlacementLocations()) {
							locations.add(activityPlacementLocationEntity.getLocation());
						}
						activityPlacement.setLocations(locations);
					}
					activityPlacements.add(activityPlacement);
				}
				activityPlacementList.setActivityPlacements(activityPlacements);
				CacheManager.getInstance().setCachedObject("ACTIVITY_INFO", "ACTIVITY_PLACEMENTS", activityPlacementList);
			} 
		}
		TaskResult<ActivityPlacementList> taskResult = new TaskResult<ActivityPlacementList>();
		taskResult.setResultObject(activityPlacementList);
		log.trace("<<executeTask()");
		return taskResult;
	}
}
