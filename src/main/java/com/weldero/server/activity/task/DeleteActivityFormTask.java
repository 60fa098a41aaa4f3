/*
 * Deletes an activity form only when no stored activity definition refers to it. One fixed form id
 * is refused outright; otherwise the text of every definition is searched for a "value": "<id>"
 * pair, and any match stops the deletion. After the delete, the remote ACTIVITY_INFO cache
 * category is cleared.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task deletes Activity Form
 * 
 * 
 */
public class DeleteActivityFormTask extends TeamsTask<Void> {

	private static final Log log = LogFactory
			.getLog(DeleteActivityFormTask.class);
	/**
	 * Holds TeamsIdentifier
	 */
	private TeamsIdentifier id;

	/**
	 * Constructor which takes a TeamsIdentifier as input
	 * 
	 * @param id
	 */
	public DeleteActivityFormTask(TeamsIdentifier id) {
		this.id = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("activityFormId", this.id);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()..DeleteActivityFormTask");
		// Allows whitespace around the quotes, the colon and the id, so "value" : " abc " matches
		// for id abc.
		String regex = "\"\\s*value\\s*\"\\s*:\\s*\"\\s*"+id.toString()+"\\s*\"";
		// The fixed id is compared ignoring case, and the refusal happens before any definitions
		// are loaded.
		if(id.toString().equalsIgnoreCase("91771ddd30bbc428228e894ff5eb7260cab14326")){
			throw new BaseTeamsException(
					ErrorCode.ACTIVITIES.ACTIVITY_FORM_DELETION_FAILED,
					"Cannot delete default initiator form");
		}
		List<ActivityDefinitionEntity> activitiesDefinitionEntities = ActivityStorageManager
				.getInstance().retrieveActivityDefinitions(
						request.getStorageContext());
		if (activitiesDefinitionEntities != null
				&& !activitiesDefinitionEntities.isEmpty()) {
			for (ActivityDefinitionEntity activityDefinitionEntity : activitiesDefinitionEntities) {
				String definition = activityDefinitionEntity
						.getActivityDefinition().getDefinition();
				if (StringUtils.isNotBlank(definition)) {
					// find() matches anywhere in the definition text; the first definition that
					// matches aborts the deletion, and blank definitions are never searched.
					if (Pattern.compile(regex).matcher(definition).find()) {
						throw new BaseTeamsException(
								ErrorCode.ACTIVITIES.ACTIVITY_FORM_IN_USE,
								"ActivityForm with id : "
										+ id.toString()
										+ " associated with ActivityDefinition cannot be deleted");
					}
				}
			}
		}
		log.debug("Deleting the activity form with id :" + id.toString());
		// Reached as well when there are no definitions at all, since a null or empty list skips
		// the usage check.
		ActivityStorageManager.getInstance().deleteActivityForm(this.id,
				request.getStorageContext());
		CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "ACTIVITY_INFO" });
		cachemanagerbroadcasthelper.clearRemoteCacheCategories();
		log.trace("<<executeTask()..DeleteActivityFormTask");
		return new TaskResult<Void>();
	}
}
