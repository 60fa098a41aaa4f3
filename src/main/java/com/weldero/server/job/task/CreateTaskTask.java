/*
 * Creates a task record from a Task plus its job instance, assignees, optional user group and
 * notify flag, stores it, and announces it with a task-started event. validateRequestAndParameters
 * only checks that a Task was given. executeTask copies the Task's fields into a new TaskEntity,
 * serializes the task data to XML, and saves the entity through TaskStorageManager. It then
 * publishes an event describing the saved task and returns the id the storage manager gave back.
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskStatus;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateTaskTask extends TeamsTask<Long>
{
	private static final Log log = LogFactory.getLog(CreateTaskTask.class);
	private Task task;
	private Long jobInstanceId;
	private Long userGroupId;
	private String assignedUserIds;
	private boolean notify;
	/** OTMM id of the job the task belongs to (null when the creator does not give it) */
	private Long jobId;
	
	/**
	 * Leaves userGroupId and jobId null, so executeTask sets no user group and stores a null job
	 * id.
	 */
	public CreateTaskTask(Task task, Long jobInstanceId, String assignedUserIds, boolean notify)
	{
		this.task = task;
		this.jobInstanceId = jobInstanceId;
		this.assignedUserIds = assignedUserIds;
		this.notify = notify;
	}
	
	/**
	 * Same as the four-argument form but also records a user group; jobId still stays null.
	 */
	public CreateTaskTask(Task task, Long jobInstanceId, String assignedUserIds, Long userGroupId, boolean notify)
	{
		this.task = task;
		this.jobInstanceId = jobInstanceId;
		this.assignedUserIds = assignedUserIds;
		this.userGroupId = userGroupId;
		this.notify = notify;
	}

	/**
	 * A task of the given job; the step id is not kept (a task row has no step).
	 */
	public CreateTaskTask(Task task, Long jobId, Long jobInstanceId, String assignedUserIds, Long userGroupId, Long stepId, boolean notify)
	{
		// Chains to the five-argument constructor so that only jobId needs to be set here.
		this(task, jobInstanceId, assignedUserIds, userGroupId, notify);
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the Task is checked; jobInstanceId is also needed in practice, because executeTask
		// calls toString on it when building the event.
		super.assertParameterNotNull("userTask", task);
		
	}

	/**
	 * Creates the task.
	 */
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		TaskEntity taskEntity = new TaskEntity();
		taskEntity.setName(task.getName());
		taskEntity.setJobName(task.getJobName());
		taskEntity.setJobType(task.getJobType());
		taskEntity.setPriority(task.getPriority());
		taskEntity.setDueDate(task.getDueDate());
		// Create and start times come from two separate Date calls, so they may differ by a few
		// milliseconds; the task begins as INPROGRESS with no pending state.
		taskEntity.setCreateTime(new Date());
		taskEntity.setStartTime(new Date());
		taskEntity.setStatus(TaskStatus.INPROGRESS);
		taskEntity.setJobInstanceId(jobInstanceId);
		taskEntity.setJobId(jobId);
		taskEntity.setNotify(notify);
		// The session user, not an assignee, is recorded as the initiator.
		taskEntity.setInitiatorUserId(session.getUserId());
		// A null assignee string or null group id skips the setter, leaving that entity field at
		// its TaskEntity default.
		if(assignedUserIds != null)
			taskEntity.setAssignedUserIds(assignedUserIds);
		if(userGroupId != null)
			taskEntity.setUserGroupId(userGroupId);
		
		TaskData taskData = task.getTaskData();
		JAXBSerializer jaxbSerializer = new JAXBSerializer();		
		// Task data is kept on the entity as one XML string produced by JAXB, so the TaskData type
		// must be serializable by JAXBSerializer.
		String taskDataXml = jaxbSerializer.serializeBean(taskData);
		taskEntity.setTaskData(taskDataXml);
		
		// The save must come before the event is built, since the event below reads the id from
		// taskEntity.getId() rather than from this returned id.
		Long id = TaskStorageManager.getInstance().createOrUpdateTaskEntity(taskEntity, request.getStorageContext());
		
		log.debug("Task[" + task.getName() + "] is created. Task Id: " + id);
		
		//send a task started event for the created task
		Event teamsEvent = new Event(EventConstants.EventContextType.INFO, 8, EventConstants.TASK_STARTED_EVENT_ID);
    	// The job instance id is used for both object identifiers of the event, with object type
    	// "TASK".
    	teamsEvent.setObjectData(taskEntity.getJobInstanceId().toString(), taskEntity.getJobInstanceId().toString(), "TASK");
    	
    	// Capacity 5 covers the fixed entries; a due date adds a sixth, and the list grows to hold
    	// it.
    	List<NameValue> dataList = new ArrayList<NameValue>(5);
    	dataList.add(new NameValue("JOB_INSTANCE_ID", taskEntity.getJobInstanceId().toString()));
    	dataList.add(new NameValue("Task Id", taskEntity.getId().longValue()));
		dataList.add(new NameValue("Task Name", taskEntity.getName()));
		dataList.add(new NameValue("Task Priority", taskEntity.getPriority().name()));
		dataList.add(new NameValue("Task Initiated By", session.getUserId().asString()));
		
    	if (taskEntity.getDueDate() != null)
		{
		    // The pattern comes from a system setting and defaults to MM/dd/yyyy, giving a
		    // two-digit month, two-digit day and four-digit year separated by slashes; a new
		    // SimpleDateFormat per call keeps the formatter unshared.
		    String systemFormat = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
			SimpleDateFormat sdf = new SimpleDateFormat(systemFormat);
			String taskDueDate = sdf.format(taskEntity.getDueDate());
			
			dataList.add(new NameValue("Task Due Date", taskDueDate));
		}
    	
    	teamsEvent.setData(dataList);
    	teamsEvent.setMessage("Task is created successfully.");
    	// If publishing throws, the exception leaves executeTask after the task row has already
    	// been saved.
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
		
		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(id);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
