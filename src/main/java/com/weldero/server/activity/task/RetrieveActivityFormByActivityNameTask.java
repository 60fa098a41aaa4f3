/*
 * Resolves an activity name to its form. The definition found by that name supplies a form id, and
 * the form is looked up in a shared cache map under ACTIVITY_INFO/ACTIVITY_FORMS. On a miss the
 * form is loaded from storage and filled from its deserialized TaskForm XML. It is then put back
 * in the cache and has its field input values loaded. A missing definition, form id or form entity
 * gives a result whose object is null, not an exception.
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
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.ActivityForm;
import com.weldero.job.task.TaskForm;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityFormEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.job.task.TaskUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for retrieving an activity(taskForm) based on the name.
 * 
 */
public class RetrieveActivityFormByActivityNameTask extends TeamsTask<ActivityForm> {

	private static final Log log = LogFactory.getLog(RetrieveActivityFormByActivityNameTask.class);
	private String activityName;

	public RetrieveActivityFormByActivityNameTask(String activityName) {
		this.activityName = activityName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Rejects a null name through the base class check, so the storage lookup below always
		// gets a name.
		super.assertParameterNotNull("activityName", activityName);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<ActivityForm> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		// Retrieve the activity definition based on name;
		log.debug("Retrieving activity definition by name. Activity name - " + activityName);
		ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
				.retrieveActivityDefinition(activityName, request.getStorageContext());

		// Stays null when no definition matches the name or the definition has no form id, and
		// then the form lookup is skipped entirely.
		TeamsIdentifier id = null;
		if (activityDefinitionEntity != null) {
			ActivityDefinition activityDefinition = activityDefinitionEntity.getActivityDefinition();
			id = activityDefinition.getActivityFormId();
		} else {
			log.info("No activity exists in the system with the given name. Activity name - " + activityName);
		}

		ActivityForm activityForm = null;
		if (id != null) {
			log.debug("Retrieving activity form. Activity form id - " + id);

			Map<TeamsIdentifier, ActivityForm> activityForms = (Map<TeamsIdentifier, ActivityForm>) CacheManager
					.getInstance().getCachedObject("ACTIVITY_INFO", "ACTIVITY_FORMS");

			// When nothing is cached yet an empty map is used, and it reaches the cache only if a
			// form is loaded below.
			if (activityForms == null)
				activityForms = new HashMap<TeamsIdentifier, ActivityForm>();

			// A cache hit returns the stored form directly, without a storage call and without
			// reloading field input values.
			activityForm = activityForms.get(id);

			if (activityForm == null) {
				ActivityFormEntity activityFormEntity = ActivityStorageManager.getInstance()
						.retrieveActivityForm(id, request.getStorageContext());
				if (activityFormEntity != null) {

					activityForm = activityFormEntity.getActivityForm();

					if (activityForm != null) {

						// De-serializing the form
						JAXBSerializer jaxbSerializer = new JAXBSerializer();
						// The entity's form data is deserialized as a TaskForm, whose actions,
						// fields, id and name replace those parts of the activity form; the id is
						// replaced only when the TaskForm carries one.
						TaskForm taskForm = jaxbSerializer.deserializeBean(activityFormEntity.getFormData(),
								TaskForm.class);
						if (taskForm != null) {
							activityForm.setFormActions(taskForm.getformActions());
							activityForm.setFormFields(taskForm.getFormFields());
							if (taskForm.getId() != null)
								activityForm.setId(new TeamsIdentifier(taskForm.getId()));
							activityForm.setLabel(taskForm.getName());
						}

						// put the activity form in the cache
						activityForms.put(id, activityForm);
						// The whole map is written back under the same region and key, so a later
						// call with the same form id is served from the cache.
						CacheManager.getInstance().setCachedObject("ACTIVITY_INFO",
								"ACTIVITY_FORMS", activityForms);

						// load the form field input values if any
						TaskUtils.loadFormFieldInputValues(activityForm.getFormFields(), null, request, session);
					}
				}
			}

		}

		TaskResult<ActivityForm> taskResult = new TaskResult<ActivityForm>();
		taskResult.setResultObject(activityForm);

		log.trace("<<executeTask()");
		return taskResult;
	}

}
