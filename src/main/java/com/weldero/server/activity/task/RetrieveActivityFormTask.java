/*
 * Loads one activity form by id from storage and fills in its actions, fields, id and label from a
 * TaskForm. The TaskForm is taken from the ACTIVITY_INFO/TASK_FORM cache map when it is present
 * under the entity's id, or else deserialized from the entity's form data. The storage call is
 * made on every request, whether or not the TaskForm is cached. An unknown id gives a result whose
 * object is null.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityForm;
import com.weldero.job.task.TaskForm;
import com.weldero.server.activity.entity.ActivityFormEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for retrieving a activity(taskForm) information based on the id.
 * 
 */
public class RetrieveActivityFormTask extends TeamsTask<ActivityForm> {

	private static final Log log = LogFactory.getLog(RetrieveActivityFormTask.class);
	private TeamsIdentifier id;

	public RetrieveActivityFormTask(TeamsIdentifier id) {

		this.id = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The id is required, and a failure reports it under the parameter name activityFormId.
		super.assertParameterNotNull("activityFormId", id);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<ActivityForm> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		ActivityForm activityForm = null;

		log.debug("Retrieving activity form. Activity form id - " + id);

		Map<TeamsIdentifier, TaskForm> taskForms = (Map<TeamsIdentifier, TaskForm>) CacheManager.getInstance()
				.getCachedObject("ACTIVITY_INFO", "TASK_FORM");

		// An empty map is used when the cache holds nothing, so the lookup below simply misses.
		if (taskForms == null)
			taskForms = new HashMap<TeamsIdentifier, TaskForm>();

		ActivityFormEntity activityFormEntity = ActivityStorageManager.getInstance().retrieveActivityForm(id,
				request.getStorageContext());

		if (activityFormEntity != null) {

			activityForm = activityFormEntity.getActivityForm();

			// The cache key is the id read from the loaded entity, not the id that was requested.
			TaskForm taskForm = taskForms.get(activityFormEntity.getEntityId());
			if (taskForm == null) {
				JAXBSerializer jaxbSerializer = new JAXBSerializer();
				taskForm = jaxbSerializer.deserializeBean(activityFormEntity.getFormData(), TaskForm.class);
			}

			if (taskForm != null) {
				activityForm.setFormActions(taskForm.getformActions());
				activityForm.setFormFields(taskForm.getFormFields());
				// The form keeps its existing id when the TaskForm has none.
				if (taskForm.getId() != null)
					activityForm.setId(new TeamsIdentifier(taskForm.getId()));
				activityForm.setLabel(taskForm.getName());
			}

		}

		TaskResult<ActivityForm> taskResult = new TaskResult<ActivityForm>();
		taskResult.setResultObject(activityForm);

		log.trace("<<executeTask()");
		return taskResult;
	}

}
