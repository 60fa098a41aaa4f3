/*
 * Changes who is assigned to an in-progress task, either replacing or extending the current
 * assignees, then checks whether the task now meets its completion rule and publishes events.
 * executeTask loads the task and its job, rejects callers whose job role is WATCHER, and builds
 * per-user assignment rows from a user group and an explicit user list. It saves those rows,
 * rewrites the task's comma-separated assigned-id string and group id, and stores the task. The
 * mode given at construction decides whether existing in-progress assignments are deleted first
 * (REPLACE) or kept (APPEND).
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.Job;
import com.weldero.job.JobConstants;
import com.weldero.job.JobCriteria;
import com.weldero.job.task.TaskAssignedUser;
import com.weldero.job.task.TaskAssignees;
import com.weldero.job.task.TaskAssigneesUpdateMode;
import com.weldero.job.task.TaskMembersAcceptLevel;
import com.weldero.job.task.TaskStatus;
import com.weldero.server.job.entity.TaskAssignedUserEntity;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTaskAssigneesTask extends TeamsTask<Void>{
    private static final Log log = LogFactory.getLog(UpdateTaskAssigneesTask.class);
    
    private TaskAssignees taskAssignees;
    /**
     * The one-argument constructor leaves this at REPLACE.
     */
    private TaskAssigneesUpdateMode taskAssigneesUpdateMode = TaskAssigneesUpdateMode.REPLACE;
    
    public UpdateTaskAssigneesTask(TaskAssignees taskAssignees) {
	this.taskAssignees = taskAssignees;
    }
    
    
    

    public UpdateTaskAssigneesTask(TaskAssignees taskAssignees,
	    TaskAssigneesUpdateMode taskAssigneesUpdateMode) {
	this.taskAssignees = taskAssignees;
	this.taskAssigneesUpdateMode = taskAssigneesUpdateMode;
    }




    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	// Only presence is checked here; executeTask rejects the case where neither users nor a group
	// are given.
	assertParameterNotNull("taskAssignees", taskAssignees);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	// An empty or null user list together with a null or zero group id fails before any storage is
	// read.
	if((taskAssignees.getUserIds() == null || taskAssignees.getUserIds().size() == 0) 
		&& (taskAssignees.getUserGroupId() == null || taskAssignees.getUserGroupId() == 0)) {
	    throw new BaseTeamsException(ErrorCode.JOBS.TASK_ASSIGNMENT_FAILED, "Task assignee users and user group cannot be null.");
	}

	TaskEntity taskEntity = TaskStorageManager.getInstance().getTaskEntity(taskAssignees.getId(),
		request.getStorageContext());

	if (null == taskEntity) {
	    throw new BaseTeamsException(ErrorCode.JOBS.TASK_UPDATE_FAILED, "Task does not exists");
	}

	// A null job or a WATCHER role on the job stops the call with an error before anything is
	// written.
	RetrieveJobTask retrieveJobTask = new RetrieveJobTask(taskEntity.getJobId(), new JobCriteria());
	TaskResult<Job> result = retrieveJobTask.execute(request, session);
	Job job = result.getResultObject();
	if (null == job || job.getUserRole() == JobConstants.AssigneeRole.WATCHER) {
	    throw new BaseTeamsException(ErrorCode.JOBS.TASK_ASSIGNMENT_FAILED,
		    "You are not allowed to change the assignee of the task");
	}

	TaskResult<Void> taskResult = new TaskResult<Void>();
	
	// Tasks in any status other than INPROGRESS get an empty result with no changes and no events.
	if(taskEntity.getStatus() != TaskStatus.INPROGRESS) {
	    return taskResult;
	}
	
	//update audit
	StringBuffer userIdsStr = new StringBuffer();
	// Captured before any change so the event can report both the old and the new assignees.
	String existingUserIds = taskEntity.getAssignedUserIds();
	Long existingUserGroup = taskEntity.getUserGroupId();
	
	
	log.debug("Task assignees update mode - " + taskAssigneesUpdateMode.name());
	// userIds gathers every user who must not get a new row, while userIdsStr builds the
	// assigned-id string stored on the task.
	List<UserIdentifier> userIds = new ArrayList<UserIdentifier>();
	List<TaskAssignedUserEntity> assignedUserEntities = new ArrayList<TaskAssignedUserEntity>();
	// REPLACE keeps users who already completed the task: they stay in userIds and the id string,
	// but their rows are not recreated. In-progress rows are deleted.
	if(taskAssigneesUpdateMode ==  TaskAssigneesUpdateMode.REPLACE) {
	    List<UserIdentifier> assignedUserIds = TaskStorageManager.getInstance().getTaskAssignedUserIdsByStatus(taskEntity.getId(), TaskStatus.COMPLETED,request.getStorageContext());
	    TaskStorageManager.getInstance().deleteTaskAssignedUsersByStatus(taskEntity.getId(), TaskStatus.INPROGRESS, request.getStorageContext());
	    
	    if(assignedUserIds != null && assignedUserIds.size() > 0) {
		for(UserIdentifier userId : assignedUserIds) {
		    userIds.add(userId);
		    userIdsStr.append(userId.asString() + ",");
		}
	    }
	}
	else  if(taskAssigneesUpdateMode ==  TaskAssigneesUpdateMode.APPEND) {
	   // APPEND keeps every current assignee and carries over the stored id string with a trailing
	   // comma. This only happens when the assignee list is non-null.
	   List<UserIdentifier> assigneeUserIds =  TaskStorageManager.getInstance().getTaskAssigneeUserIdsByTaskId(taskEntity.getId(), request.getStorageContext());
	    if(assigneeUserIds != null) {
		userIds.addAll(assigneeUserIds);
		if(existingUserIds != null) {
		    userIdsStr.append(existingUserIds + ",");
		}
	    }
	}
	
	
	// Group members get assignment rows but are not written into userIdsStr, so the id string
	// holds only explicit and carried-over ids.
	if (taskAssignees.getUserGroupId() != null && taskAssignees.getUserGroupId() > 0) {
	    log.debug("Assigning the task to the users belongs to the user group. User group id - " + taskAssignees.getUserGroupId());
	    List<TeamsUser> teamsUsers = SecurityStorageManager.getInstance().retrieveUserGroupUsers(
		    		new TeamsNumberIdentifier(taskAssignees.getUserGroupId()),  request.getStorageContext(),
		    		session);

	    if (teamsUsers != null) {
		for(TeamsUser teamsUser : teamsUsers ) {

		    // Skips members already kept or already added, so a user gets at most one new row.
		    if(userIds.contains(teamsUser.getUserId())) {
			continue;
		    }

		    TaskAssignedUserEntity taskAssignedUserEntity = new TaskAssignedUserEntity();
		    taskAssignedUserEntity.setTaskId(taskEntity.getId());
		    taskAssignedUserEntity
		    .setUserId(teamsUser.getUserId());
		    TaskAssignedUser taskAssignedUser = new TaskAssignedUser();
		    taskAssignedUser.setStatus(TaskStatus.INPROGRESS);
		    taskAssignedUser.setStartTime(new Date());

		    taskAssignedUserEntity.setTaskAssignedUser(taskAssignedUser);
		    taskAssignedUserEntity.setTaskData(taskEntity.getTaskData());
		    assignedUserEntities.add(taskAssignedUserEntity);
		    userIds.add(teamsUser.getUserId());
		}
	    }
	}

	if(taskAssignees.getUserIds() != null && taskAssignees.getUserIds().size() > 0) {
	    log.debug("Assigning task to the given users.");
	    for(UserIdentifier assignedUserId : taskAssignees.getUserIds()) {
		// For example, with userIdsStr "12,7," and id 2, the search for ",2," in ",12,7," fails,
		// so "2," is appended.
		if(userIdsStr.length() > 0) {
		    // match whole comma-separated ids, not substrings of other ids
		    if(!("," + userIdsStr.toString()).contains("," + assignedUserId.asString() + ",")) {
			userIdsStr.append(assignedUserId.asString() + ",");
		    }
		}
		else {
		    userIdsStr.append(assignedUserId.asString() + ",");
		}

		// An id can already be in the string yet still need a row, and the reverse, so the string
		// check and the row check are made separately.
		if(userIds.contains(assignedUserId)) {
		    continue;
		}

		TaskAssignedUserEntity taskAssignedUserEntity = new TaskAssignedUserEntity();
		taskAssignedUserEntity.setTaskId(taskEntity.getId());
		taskAssignedUserEntity.setUserId(assignedUserId);
		
		
		
		TaskAssignedUser taskAssignedUser = new TaskAssignedUser();
		taskAssignedUser.setStatus(TaskStatus.INPROGRESS);
		taskAssignedUser.setStartTime(new Date());
		taskAssignedUserEntity.setTaskAssignedUser(taskAssignedUser);
		taskAssignedUserEntity.setTaskData(taskEntity.getTaskData());

		assignedUserEntities.add(taskAssignedUserEntity);
		userIds.add(assignedUserId);
	    }
	}

	// All new rows are saved in one call. The list may be empty when every requested user was
	// already present.
	TaskStorageManager.getInstance().saveTaskAssignedUsers(assignedUserEntities, request.getStorageContext());
	
	
	// Drops the trailing comma, so "12,7," becomes "12,7". With no ids, the field is cleared to
	// null.
	if(userIdsStr.length() > 0) {
	    userIdsStr.deleteCharAt(userIdsStr.length() - 1);
	    taskEntity.setAssignedUserIds(userIdsStr.toString());
	}
	else {
	    taskEntity.setAssignedUserIds(null);
	}
	// The group id is always overwritten: it is set to the requested group or cleared to null,
	// even in APPEND mode.
	if (taskAssignees.getUserGroupId() != null && taskAssignees.getUserGroupId() > 0) {
	    taskEntity.setUserGroupId(taskAssignees.getUserGroupId());
	}
	else {
	    taskEntity.setUserGroupId(null);
	}


	boolean isTaskCompleted = false;
	TaskAssignedUserEntity taskAssignedUserEntity = null;

	// Tasks with a null or ANY accept level skip the completion check. Other levels reread the
	// rows after the save above, so new in-progress rows count against completion.
	if(taskEntity.getMembersAcceptLevel() != null && taskEntity.getMembersAcceptLevel() != TaskMembersAcceptLevel.ANY) {

	    List<TaskAssignedUserEntity> taskAssignedUserEntities = TaskStorageManager.getInstance().getTaskAssignedUserEntities(taskEntity.getId(), request.getStorageContext());
	    if(taskAssignedUserEntities != null && taskAssignedUserEntities.size() > 0) {
		int completedCount = 0;
		for(TaskAssignedUserEntity taskAssignedUser : taskAssignedUserEntities) {
		    if(taskAssignedUser.getTaskAssignedUser().getStatus() == TaskStatus.COMPLETED) {
			completedCount++;
			Date endTime = taskAssignedUser.getTaskAssignedUser().getEndTime();
			// Keeps the completed row with the latest end time. A row with a null end time is only
			// kept when it comes first or the current pick also has a null end time.
			if(taskAssignedUserEntity == null || (endTime != null
				&& (taskAssignedUserEntity.getTaskAssignedUser().getEndTime() == null
				|| endTime.after(taskAssignedUserEntity.getTaskAssignedUser().getEndTime())))) {
			    taskAssignedUserEntity = taskAssignedUser;
			}
		    }
		}
		// The completed assignee with the latest end time is the one whose end time and user id
		// are used for the completion below.

		log.debug("Total assinged users count - " + taskAssignedUserEntities.size() + " and Completed users count - " + completedCount);
		// ALL needs every row completed. For example, 3 of 3 completes the task, but 2 of 3 does
		// not.
		if(TaskMembersAcceptLevel.ALL == taskEntity.getMembersAcceptLevel()) {
		    if(completedCount == taskAssignedUserEntities.size()) {
			isTaskCompleted = true;
		    }
		}
		else if(TaskMembersAcceptLevel.MAJORITY == taskEntity.getMembersAcceptLevel()) {
		    // Integer division makes this strictly more than half. With 5 rows, 3 completions are
		    // needed. With 4 rows, 4/2 is 2, so 3 are also needed.
		    if(completedCount > (taskAssignedUserEntities.size()/2)) {
			isTaskCompleted = true;			
		    }
		}
	    }

	}

	if(isTaskCompleted) {
	    log.debug("All the users are completed the task. So, setting task status as completed. Task id - " + taskEntity.getId());
	    taskEntity.setStatus(TaskStatus.COMPLETED);
	    if(taskAssignedUserEntity != null) {
		// The task end time comes from the chosen completed assignee and may be null if that row
		// had none.
		taskEntity.setEndTime(taskAssignedUserEntity.getTaskAssignedUser().getEndTime());
	    }
	    else {
		taskEntity.setEndTime(Calendar.getInstance().getTime());
	    }
	}
	
	
	// A single write stores the new id string, the group id and, when reached, the COMPLETED
	// status and end time.
	TaskStorageManager.getInstance().createOrUpdateTaskEntity(taskEntity, request.getStorageContext());

	// The assignees-updated event is published on every successful pass that reaches this point,
	// whether or not the task completed.
	Event teamsEvent = new Event(EventConstants.EventContextType.INFO, 8,
		EventConstants.TASK_ASSIGNEES_UPDATED_EVENT_ID);
	teamsEvent.setObjectData(taskEntity.getId().toString(), taskEntity.getName(),
		"TASK");

	List<NameValue> dataList = new ArrayList<NameValue>(5);
	dataList.add(new NameValue("JOB_INSTANCE_ID", taskEntity.getJobInstanceId().toString()));
	dataList.add(new NameValue("Task Id", taskEntity.getId().longValue()));
	dataList.add(new NameValue("Task Name", taskEntity.getName()));
	dataList.add(new NameValue("Task Assignees Update Mode", taskAssigneesUpdateMode.name()));
	if (taskEntity.getPriority() != null) {
	    dataList.add(new NameValue("Task Priority", taskEntity.getPriority().name()));
	}
	dataList.add(new NameValue("Task Initiated By", session.getUserFullName()));

	// Old values come from the values captured before the update, and new values come from the
	// task entity after it was rewritten.
	if(existingUserIds != null) {
	    dataList.add(new NameValue("Task Existng Assigned User Ids", existingUserIds));
	}
	if(existingUserGroup != null) {
	    dataList.add(new NameValue("Task Existng Assigned User Group", existingUserGroup.longValue()));
	}
	if(taskEntity.getAssignedUserIds() != null) {
	    dataList.add(new NameValue("Task Newly Assigned User Ids", taskEntity.getAssignedUserIds()));
	}
	if(taskEntity.getUserGroupId() != null) {
	    dataList.add(new NameValue("Task Newly Assigned User Group", taskEntity.getUserGroupId().longValue()));
	}
	if(taskEntity.getDueDate() != null) {
	    // The due date is formatted with the server display-date setting, falling back to
	    // MM/dd/yyyy.
	    String systemFormat = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
	    SimpleDateFormat sdf = new SimpleDateFormat(systemFormat);
	    String taskDueDate = sdf.format(taskEntity.getDueDate());
	    dataList.add(new NameValue("Task Due Date", taskDueDate));
	}
	

	teamsEvent.setData(dataList);
	teamsEvent.setMessage("Task assignees are changed.");

	EventPublisher.sendTeamsEvent(teamsEvent, true, session);

	// The completion event follows the assignees event and names the user of the chosen completed
	// row, or null if none was chosen.
	if(isTaskCompleted) {
	    log.debug("Sending task completed event. Task id - " + taskEntity.getId());
	    teamsEvent = new Event(EventConstants.EventContextType.INFO, 8,
		    EventConstants.TASK_COMPLETED_EVENT_ID);
	    teamsEvent.setMessage("Task is completed successfully.");
	    UserIdentifier taskCompletedUserId = null;
	    if(taskAssignedUserEntity != null) {
		taskCompletedUserId = taskAssignedUserEntity.getUserId();
	    }
	    TaskUtils.sendTaskEvent(teamsEvent, taskEntity, taskCompletedUserId, request, session);
	}

	log.info("Changed assignees of the task successfully. Task Id - " + taskEntity.getId() + " Task Name - " + taskEntity.getName());
	// The result carries no object, since the task's type parameter is Void.
	return taskResult;
    }

}
