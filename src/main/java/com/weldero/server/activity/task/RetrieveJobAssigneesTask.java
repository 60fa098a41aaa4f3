package com.weldero.server.activity.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.job.JobAssigneeData;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for retrieving 
 * list of job assignees for the given jobType.
 * If the jobType is not present in the cache then ActivityDefinition will
 * be fetched from the DB and the assignees info will be populated in the cache
 * 
 */
public class RetrieveJobAssigneesTask extends TeamsTask<List<JobAssigneeData>> {

	private static final Log log = LogFactory.getLog(RetrieveJobAssigneesTask.class);
	private String jobType;

	/** 
	 * Creates the task for the given job type.
	 * 
	 * @param jobType the job type
	 */
	public RetrieveJobAssigneesTask(String jobType) {
		this.jobType = jobType;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("jobType", jobType);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<List<JobAssigneeData>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<List<JobAssigneeData>> taskResult = new TaskResult<List<JobAssigneeData>>();
		List<JobAssigneeData> jobAssigneeList = null;

		// Assignee lists are cached per job type in one shared map under "JOB_ASSIGNEES_LIST".
		Map<String, List<JobAssigneeData>> jobAssigneeMap = (Map<String, List<JobAssigneeData>>) CacheManager
				.getInstance().getCachedObject("ACTIVITY_INFO",
						"JOB_ASSIGNEES_LIST");
		
		if(jobAssigneeMap == null)
			jobAssigneeMap = new HashMap<String, List<JobAssigneeData>>();

		// Check if the cache has the job assignees
		List<JobAssigneeData> jobAssignees = jobAssigneeMap.get(jobType);

		// A cached entry is used only when non-null, so a job type whose list was stored as null
		// is looked up again on each call.
		if (jobAssignees == null) {

			// The job type is used as the activity definition name for this lookup.
			ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
					.retrieveActivityDefinition(jobType, request.getStorageContext());

			ActivityDefinition activityDefinition = null;
			if (activityDefinitionEntity != null) {

				activityDefinition = activityDefinitionEntity.getActivityDefinition();
			}
			// An unknown job type returns null and adds nothing to the cache.
			if (activityDefinition != null) {
				log.debug("Retrieving the job assignee list for the job  - " + activityDefinition.getName());
				String definition = activityDefinition.getDefinition();
				// The assignee list is derived from the definition text of the activity
				// definition.
				jobAssigneeList = ActivityUtils.getJobAssigneesList(definition);

				jobAssigneeMap.put(jobType, jobAssigneeList);
				
				CacheManager.getInstance().setCachedObject("ACTIVITY_INFO","JOB_ASSIGNEES_LIST", jobAssigneeMap);
			}
		} else {
			jobAssigneeList = jobAssignees;
		}

		taskResult.setResultObject(jobAssigneeList);

		log.trace("<<executeTask()");
		return taskResult;
	}
	
}
