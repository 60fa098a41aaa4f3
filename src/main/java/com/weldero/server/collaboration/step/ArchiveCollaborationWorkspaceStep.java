/*
 * Archives a workspace in an external collaboration service as a job step. It declares three
 * properties: the service type and workspace id as inputs, and the archival status as an output.
 * On execution it resolves the service id from the job context and looks up OAuth tokens for that
 * service. With no tokens it creates an authentication task from an XML form for the current user
 * and stops the step. Otherwise it runs the archive task and writes COMPLETED or FAILED back into
 * the context.
 */
package com.weldero.server.collaboration.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.job.JobContext;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskForm;
import com.weldero.job.task.TaskInputData;
import com.weldero.job.task.TaskMembersAcceptLevel;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.task.ArchiveWorkspaceTask;
import com.weldero.server.collaboration.task.GetOauthTokensTask;
import com.weldero.server.collaboration.task.RetrieveExternalCollaborationToolByIdTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.task.ConfigTaskInputDataServiceImpl;
import com.weldero.server.job.step.task.TaskInputDataService;
import com.weldero.server.job.step.task.UserFormService;
import com.weldero.server.job.step.task.XMLUserFormImpl;
import com.weldero.server.job.task.CreateTaskTask;
import com.weldero.server.job.task.TaskUtils;

import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveCollaborationWorkspaceStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(ArchiveCollaborationWorkspaceStep.class);
	private static final String SERVICE_TYPE = "collaborationServiceType";
	private static final String SPACE_ID = "workspaceId";
	private static final String ARCHIVE_RESULT = "archivalStatus";
	
	/**
	 * Only used as the description of the archival status output property; the two values it lists
	 * are the only ones executeBaseStep writes.
	 */
	String archivalstatus = "The activity context variable that stores the status of the workspace archival. The possible results are 'COMPLETED' and 'FAILED'";

	@Override
	protected void initializeBaseProperties(Set<ActionProperty> actionProperties) {
		ActionProperty serviceType = new ActionProperty(SERVICE_TYPE,
				"Select collaboration service type being used", "Service Type", true, DisplayType.COLLAB_SERVICE_TYPE, null, PropertyType.INPUT);
		// The value is the property's own name in braces, the same form the other two properties
		// pass as their default value.
		serviceType.setValue("{" + SERVICE_TYPE + "}");
		serviceType.setContext(true);
		ActionProperty spaceId = new ActionProperty(SPACE_ID, "Workspace identifier to archive", "Workspace Id", true, PropertyDataType.STRING, "{" + SPACE_ID + "}", PropertyType.INPUT);
		ActionProperty archivalStatus = new ActionProperty(ARCHIVE_RESULT, archivalstatus , "Archival Status", true, PropertyDataType.STRING, "{" + ARCHIVE_RESULT + "}", PropertyType.OUTPUT);
		actionProperties.add(serviceType);
		actionProperties.add(spaceId);
		actionProperties.add(archivalStatus);
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
		
		Object servType =  getDataFromContext(getBeanProperties().get(SERVICE_TYPE), jobContext);
		// The context may hold the id as text or as a Long, so "42" becomes 42L; text that is not
		// a number throws NumberFormatException, and any other type fails the cast.
		Long serviceId = (servType instanceof String)? Long.valueOf((String) servType) : (Long)servType;
		
		OAuthTokens oauthToken = null;
		// A failed token lookup is only logged and leaves oauthToken null, so it takes the same
		// path as a service with no tokens.
		try {
			GetOauthTokensTask getExistingTokensTask = new GetOauthTokensTask(serviceId);
			oauthToken = getExistingTokensTask.execute(getTaskRequest(), securitySession).getResultObject();
		} catch (BaseTeamsException bte) {
			log.info("Unable to retrieve token for user:" + securitySession.getLoginName() + " for the service with id:" + serviceId);
		}
		
		// Without tokens the archive is not attempted: an authentication task is raised for the
		// user and the step returns STOP instead of COMPLETED.
		if (oauthToken == null ) {
			RetrieveExternalCollaborationToolByIdTask retrieveCollabTool = new RetrieveExternalCollaborationToolByIdTask(serviceId);
			ExternalCollaborationTool collabTool = retrieveCollabTool.execute(getTaskRequest(), securitySession).getResultObject();
			log.info("Retrieve token for the user:" + securitySession.getLoginName() + " for service with id:" + serviceId);
			//Create task to collect the required information to authenticate
			createTask(collabTool, jobData, jobContext, securitySession);
			return StepStatus.STOP;
		}
		
		// The workspace id must be stored as a String in the context, or the cast fails.
		String workspaceId =  (String) getDataFromContext(getBeanProperties().get(SPACE_ID), jobContext);
		
		log.info("Archiving workspace with id:" + workspaceId + " in the collaboration tool with id:" + serviceId);
		ArchiveWorkspaceTask task = new ArchiveWorkspaceTask(serviceId, workspaceId);
		Boolean archived = task.execute(getTaskRequest(), securitySession).getResultObject();
		log.info("Archive workspace status:" + archived);
		
		// The Boolean result is unboxed here, so a null result would throw instead of mapping to
		// FAILED.
		setDataToContext(getBeanProperties().get(ARCHIVE_RESULT), archived? "COMPLETED" : "FAILED", jobContext);
		return StepStatus.COMPLETED;
	}
	
	/**
	 * Builds and submits a user task that gathers authentication details for the given service;
	 * the returned task id is not used by the caller.
	 */
	private Long createTask(ExternalCollaborationTool collabTool, JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>createTask()");

        // The task is named "Collaboration Service Authentication", has HIGH priority and targets
        // the id of the session's user.
        TaskInputDataService service = new ConfigTaskInputDataServiceImpl("Collaboration Service Authentication", "HIGH", null, securitySession.getUserId().asString(), null);

        //Build task input data
        TaskInputData taskInputData = service.buildTaskInputData();
        Task task = new Task();
        task.setName(taskInputData.getTaskName());
        task.setPriority(taskInputData.getPriority());
        task.setCreateTime(new Date());
        // Sets the acceptance level to ALL, so every member of the task is covered by the accept
        // rule.
        task.setMembersAcceptLevel(TaskMembersAcceptLevel.ALL);

        TaskForm form = null;

        UserFormService userForm = new XMLUserFormImpl("CollabAuthForm.xml");
        form = userForm.buildForm(jobContext);
        // Job context values are filled into this form after it is attached to the task data, so
        // the attached form carries them.
        TaskForm taskForm = TaskUtils.cloneTaskFrom(form);
        
        TaskData taskData = new TaskData();
        // Marks the task as an authentication task and records which collaboration service it is
        // for.
        taskData.setAuthTask(true);
        taskData.setCollabServiceId(collabTool.getId());
        taskData.setCollabServiceName(collabTool.getName());
        taskData.setTaskForm(taskForm);

        TaskUtils.loadValuesFromJobContext(taskForm, jobContext);
        //Set the task data on the task
        task.setTaskData(taskData);
        // These job parameters are read by key and cast; a missing key yields null for the name,
        // type or job id.
        String jobName = (String) jobData.getJobParameters().get("jobName");
        task.setJobName(jobName);
        task.setJobType((String) jobData.getJobParameters().get("jobType"));
        Long jobId = (Long) jobData.getJobParameters().get("otmmJobId");

        // Links the task to this job instance and step and assigns it to the users and group from
        // the task input data.
        CreateTaskTask createTask = new CreateTaskTask(task, jobId, jobData.getJobInstanceId(),
                taskInputData.getUserIds(), taskInputData.getUserGroupId(), jobData.getStepId(), false);
        Long taskId = createTask.execute(getTaskRequest(), securitySession).getResultObject();

        log.trace("<<createTask()");
        return taskId;
	}
}
