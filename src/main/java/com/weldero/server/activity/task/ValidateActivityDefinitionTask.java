/*
 * Validates the latest stored version of an activity definition and returns the resulting
 * validation messages as the task result. The constructor stores the id,
 * validateRequestAndParameters rejects a null id, and executeTask loads the latest entity through
 * the request's storage context. It then parses the stored JSON into a batch model, arranges its
 * actions from the start activity and runs validation on that model. If the entity, its definition
 * or the parsed model is missing, or the definition is published, no validation runs and the
 * result is an empty list.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.ActivityBatchDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to validate Activity definition. This task is to validate Activity
 * definition identified using the Activity Id.
 */
public class ValidateActivityDefinitionTask extends TeamsTask<List<ValidationMessage>> {

	private static final Log log = LogFactory.getLog(ValidateActivityDefinitionTask.class);

	private TeamsIdentifier activityDefinitionId;

	public ValidateActivityDefinitionTask(TeamsIdentifier id) {
		this.activityDefinitionId = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		// The id is the task's only input, so this single base-class check is all the parameter
		// validation.
		super.assertParameterNotNull("id", activityDefinitionId);
	}

	@Override
	protected TaskResult<List<ValidationMessage>> executeTask(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<List<ValidationMessage>> taskResult = new TaskResult<List<ValidationMessage>>();

		// Starts as an empty list so that every skipped case below still returns a list to the
		// caller.
		List<ValidationMessage> validationMessageList = new ArrayList<ValidationMessage>();

		ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance().retrieveLatestActivityDefinition(this.activityDefinitionId,
				request.getStorageContext());

		// A missing entity for the id is not treated as an error; the empty list is returned.
		if (null != activityDefinitionEntity) {
			// Get activity definition
			ActivityDefinition activityDefinition = activityDefinitionEntity.getActivityDefinition();

			// Validate only if it is not a published one.
			if ((null != activityDefinition) && !activityDefinition.isPublished()) {
				log.debug("validating activity definition. Activity name - " + activityDefinition.getName());

				// Get activity definition string
				String activityJson = activityDefinition.getDefinition();

				// parse the JSON string to get the object model for the activity
				// definitions
				ActivityBatchDefinition activityBatchDefinition = ActivityUtils.parseActivityDefinition(activityJson);

				// Parsing can yield null, which skips validation. Actions are arranged from the
				// start activity before validation; the fresh map and list passed in are dropped
				// after the call.
				if (activityBatchDefinition != null) {
					// Arrange the Activities
					ActivityUtils.arrangeActivityActions(activityBatchDefinition.getStartActivityId(), new LinkedHashMap<>(), new ArrayList<>(),
							activityBatchDefinition);

					// Validate the Activity definitions
					validationMessageList = ActivityUtils.validateActivityDefinition(activityBatchDefinition);
				}
			}
		}
		// Holds either the empty list from above or whatever validateActivityDefinition returned.
		taskResult.setResultObject(validationMessageList);

		log.trace("<<executeTask()");

		return taskResult;
	}

}
