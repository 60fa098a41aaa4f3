/*
 * Builds a paged collection of activity definitions for a criteria object. The storage manager
 * returns the matching entities, and the definition inside each entity is gathered into a list. A
 * collection summary then records the criteria's paging values, the number of items on this page
 * and a total from a separate count call. The only state the task keeps is the criteria passed to
 * the constructor.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.ActivityDefinitionCollection;
import com.weldero.activity.ActivityDefinitionCriteria;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for retrieving workflow/activity definitions based on the criteria..
 * 
 */

public class RetrieveActivityDefinitionsTask extends TeamsTask<ActivityDefinitionCollection> {

	private static final Log log = LogFactory.getLog(RetrieveActivityDefinitionsTask.class);
	/**
	 * May be null, because validation does not check it; executeTask then leaves the limit and
	 * offset in the summary unset.
	 */
	private ActivityDefinitionCriteria activityDefinitionCriteria;

	public RetrieveActivityDefinitionsTask(ActivityDefinitionCriteria activityDefinitionCriteria) {
		this.activityDefinitionCriteria = activityDefinitionCriteria;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// No validation required.
	}

	@Override
	protected TaskResult<ActivityDefinitionCollection> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		ActivityDefinitionCollection  activityDefinitionCollection = new ActivityDefinitionCollection();
		
		// Stays null when storage returns null or an empty list, and then neither the list nor the
		// summary is set, so the caller gets an empty collection.
		List<ActivityDefinition> activityDefinitions = null;
		List<ActivityDefinitionEntity> activityDefintionEntities = ActivityStorageManager.getInstance()
				.retrieveActivityDefinitionsByCriteria(activityDefinitionCriteria, request.getStorageContext());
		if (activityDefintionEntities != null && activityDefintionEntities.size() > 0) {
			activityDefinitions = new ArrayList<ActivityDefinition>();
			for (ActivityDefinitionEntity activityDefinitionEntity : activityDefintionEntities) {
				ActivityDefinition activityDefintion = activityDefinitionEntity.getActivityDefinition();
				activityDefinitions.add(activityDefintion);
			}
		}

		log.debug("Retrieved all activity definitions");

		TaskResult<ActivityDefinitionCollection> taskResult = new TaskResult<ActivityDefinitionCollection>();

		if (activityDefinitions != null) {
			activityDefinitionCollection.setActivityDefinitions(activityDefinitions);
			CollectionSummary collectionSummary = new CollectionSummary();
			if (activityDefinitionCriteria != null) {
				collectionSummary.setLimit(activityDefinitionCriteria.getPageSize());
				// The offset is copied from the page number as given and is not multiplied by the
				// page size; for page 2 of size 10 the summary holds limit 10 and offset 2.
				collectionSummary.setOffset(activityDefinitionCriteria.getPageNumber());
			}
			collectionSummary.setActualCountOfItems(activityDefinitions.size());
			
			// The total comes from a count call that receives only the storage context, while the
			// actual count is the size of this page; with 3 definitions returned out of 40 stored,
			// the summary shows 3 and 40.
			Long totalCount = ActivityStorageManager.getInstance()
					.retrieveActivityDefinitionsCount(request.getStorageContext());
			collectionSummary.setTotalNumberOfItems(totalCount);
			
			activityDefinitionCollection.setCollectionSummary(collectionSummary);
		}

		// The collection is set even when it holds nothing, so the result object is never null.
		taskResult.setResultObject(activityDefinitionCollection);

		log.trace("<<executeTask()");
		return taskResult;
	}

}
