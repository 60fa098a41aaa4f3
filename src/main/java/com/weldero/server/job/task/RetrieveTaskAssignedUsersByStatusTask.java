/*
 * Lists the users assigned to one task who are in a given status, each with its stored task data
 * attached. Storage returns entities, and each entity supplies a TaskAssignedUser. When an entity
 * holds serialized task data, that data is deserialized through JAXBSerializer into a TaskData
 * object and set on the user.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.TaskAssignedUser;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskStatus;
import com.weldero.server.job.entity.TaskAssignedUserEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTaskAssignedUsersByStatusTask extends TeamsTask<List<TaskAssignedUser>>
{
	private static final Log log = LogFactory.getLog(RetrieveTaskAssignedUsersByStatusTask.class);
	private Long taskId;
	private TaskStatus status;
	
	public RetrieveTaskAssignedUsersByStatusTask(Long taskId, TaskStatus status)
	{
		this.taskId = taskId;
		this.status = status;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("taskId", taskId);
		super.assertParameterNotNull("status", status);
	}

	@Override
	protected TaskResult<List<TaskAssignedUser>> executeTask(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// This stays null when storage returns null. When storage returns a list with no entities,
		// the result is an empty list instead, so callers see two different empty cases.
		List<TaskAssignedUser> taskAssignedUsers = null;
		
		List<TaskAssignedUserEntity> taskAssignedUserEntities = 
				TaskStorageManager.getInstance().getTaskAssignedUsersByStatus(taskId, status, taskRequest.getStorageContext());
		
		if (taskAssignedUserEntities != null)
		{
			taskAssignedUsers = new ArrayList<TaskAssignedUser>();
			
			for (TaskAssignedUserEntity taskAssignedUserEntity : taskAssignedUserEntities)
			{
				// The object taken from the entity is the one that receives the deserialized task
				// data below.
				TaskAssignedUser taskAssignedUser = taskAssignedUserEntity.getTaskAssignedUser();
				
				if (taskAssignedUserEntity.getTaskData() != null)
				{
					// A new serializer is made for each entity that has task data. An entity
					// without data leaves the user's task data as the entity supplied it.
					JAXBSerializer jaxbSerializer = new JAXBSerializer();
					TaskData taskData = jaxbSerializer.deserializeBean(
							taskAssignedUserEntity.getTaskData(), TaskData.class);
					
					taskAssignedUser.setTaskData(taskData);
				}
				
				taskAssignedUsers.add(taskAssignedUser);
			}
		}
		
		TaskResult<List<TaskAssignedUser>> taskResult = new TaskResult<List<TaskAssignedUser>>();
		taskResult.setResultObject(taskAssignedUsers);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
