/*
 * Returns a paged collection of activity forms that match a criteria object. Each form entity from
 * storage is completed from a TaskForm. The TaskForm comes from the ACTIVITY_INFO/TASK_FORM cache
 * map by entity id, or is deserialized from the entity's form data and added to that map. After
 * the loop the map is written back to the cache. A collection summary then records the criteria's
 * paging values, the number of forms returned and a total from a separate count call.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityForm;
import com.weldero.activity.ActivityFormCollection;
import com.weldero.activity.ActivityFormCriteria;
import com.weldero.job.task.TaskForm;
import com.weldero.server.activity.entity.ActivityFormEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for retrieving activity forms based on the criteria.
 * 
 */

public class RetrieveActivityFormsTask extends TeamsTask<ActivityFormCollection> {

	private static final Log log = LogFactory.getLog(RetrieveActivityFormsTask.class);
	/**
	 * May be null; storage receives it unchanged, and here it only decides whether the summary
	 * gets paging values.
	 */
	private ActivityFormCriteria activityFormCriteria;

	public RetrieveActivityFormsTask(ActivityFormCriteria activityFormCriteria) {
		this.activityFormCriteria = activityFormCriteria;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// No validation required.
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<ActivityFormCollection> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		ActivityFormCollection activityFormCollection = new ActivityFormCollection();
		List<ActivityForm> activityForms = null;

		log.debug("Retrieving activity forms");

		Map<TeamsIdentifier, TaskForm> taskForms = (Map<TeamsIdentifier, TaskForm>) CacheManager.getInstance()
				.getCachedObject("ACTIVITY_INFO", "TASK_FORM");

		if (taskForms == null)
			taskForms = new HashMap<TeamsIdentifier, TaskForm>();

		List<ActivityFormEntity> activityFormEntities = ActivityStorageManager.getInstance()
				.retrieveActivityForms(activityFormCriteria, request.getStorageContext());

		// A non-null but empty result still gives an empty list and a summary with an actual count
		// of 0, whereas a null result leaves both unset.
		if (activityFormEntities != null) {
			activityForms = new ArrayList<ActivityForm>();

			// One serializer instance is reused for every entity in the loop.
			JAXBSerializer jaxbSerializer = new JAXBSerializer();

			for (ActivityFormEntity activityFormEntity : activityFormEntities) {

				ActivityForm activityForm = activityFormEntity.getActivityForm();

				TaskForm taskForm = taskForms.get(activityFormEntity.getEntityId());

				// Entities without form data are not deserialized, so their form is added as
				// stored, with nothing copied from a TaskForm.
				if (taskForm == null && activityFormEntity.getFormData() != null) {
					taskForm = jaxbSerializer.deserializeBean(activityFormEntity.getFormData(), TaskForm.class);

					if (taskForm != null) {
						// Only forms that deserialize to a non-null TaskForm are cached, so a null
						// result is tried again on the next call.
						taskForms.put(activityFormEntity.getEntityId(), taskForm);
					}
				}

				// Populate the form from the cached or freshly deserialized task form
				if (taskForm != null) {
					activityForm.setFormActions(taskForm.getformActions());
					activityForm.setFormFields(taskForm.getFormFields());
					if (taskForm.getId() != null)
						activityForm.setId(new TeamsIdentifier(taskForm.getId()));
					activityForm.setLabel(taskForm.getName());
				}

				activityForms.add(activityForm);
			}

			// The map is written back once after the loop, even when every entry was a cache hit.
			CacheManager.getInstance().setCachedObject("ACTIVITY_INFO", "TASK_FORM",
					taskForms);
		}

		TaskResult<ActivityFormCollection> taskResult = new TaskResult<ActivityFormCollection>();

		if (activityForms != null) {
			activityFormCollection.setActivityForms(activityForms);
			CollectionSummary collectionSummary = new CollectionSummary();
			if (activityFormCriteria != null) {
				collectionSummary.setLimit(activityFormCriteria.getPageSize());
				collectionSummary.setOffset(activityFormCriteria.getPageNumber());
			}
			collectionSummary.setActualCountOfItems(activityForms.size());
			// The total takes only the storage context; with 5 forms returned on page 1 of size 5
			// and 12 stored, the summary reads limit 5, offset 1, actual 5 and total 12.
			Long totalCount = ActivityStorageManager.getInstance()
					.retrieveActivityFormsCount(request.getStorageContext());
			collectionSummary.setTotalNumberOfItems(totalCount);

			activityFormCollection.setCollectionSummary(collectionSummary);
		}

		taskResult.setResultObject(activityFormCollection);

		log.trace("<<executeTask()");
		return taskResult;
	}

}
