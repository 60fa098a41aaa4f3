/*
 * Passes the user id list and status straight to TaskStorageManager.retrieveUsersAssignedTasks and
 * wraps the returned list, unchanged, in a TaskResult.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.TaskStatus;
import com.weldero.job.task.UserAssignedTasks;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class fetches the list of Tasks assignments by task status for list of user.
 */
public class RetrieveUserListAssignedTasksByStatusTask extends TeamsTask<List<UserAssignedTasks>> 
{
	private static final Log log = LogFactory.getLog(RetrieveUserListAssignedTasksByStatusTask.class);
	   
		private List<String> userIdList;
		private TaskStatus status;
		
		public RetrieveUserListAssignedTasksByStatusTask(List<String> userIdList, TaskStatus status) {
			this.userIdList = userIdList;
			this.status = status;
		}
		protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException 
		{
			// Only nullness is checked here; an empty list is passed on to storage as is.
			super.assertParameterNotNull("userIdList", userIdList);
			super.assertParameterNotNull("status", status);
		}
		
		protected TaskResult<List<UserAssignedTasks>> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException 
		{
			log.trace(">>executeTask()");

			TaskResult<List<UserAssignedTasks>> taskResult = new TaskResult<List<UserAssignedTasks>>();

		
			// The storage context comes from the request, so the query runs in the caller's
			// storage scope. Whatever list storage returns becomes the result without filtering or
			// copying.
			List<UserAssignedTasks> userAssignedTasksList =	TaskStorageManager.getInstance().retrieveUsersAssignedTasks(userIdList,status, taskRequest.getStorageContext());
			taskResult.setResultObject(userAssignedTasksList);

			log.trace("<<executeTask()");
			return taskResult;
		}
}
