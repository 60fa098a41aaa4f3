/*
 * For each group id in the list, looks up that group's users, keeps at most limit + 1 of them, and
 * fetches the assigned tasks with the given status for those users through TaskStorageManager. It
 * builds one UserGroupAssignedTasks per input id, in input order, and returns them as the task
 * result. A group with no users still gets an entry, but no participant list is set on it.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.user.TeamsUser;
import com.weldero.job.task.TaskStatus;
import com.weldero.job.task.UserAssignedTasks;
import com.weldero.job.task.UserGroupAssignedTasks;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupListAssignedTasksByStatusTask extends
		TeamsTask<List<UserGroupAssignedTasks>> {
	private static final Log log = LogFactory
			.getLog(RetrieveUserListAssignedTasksByStatusTask.class);

	private List<String> userGroupIdList;

	private TaskStatus status;
	
	/**
	 * The constructor always overwrites this default, so the value passed in is the one used.
	 */
	private int limit = 20;

	public RetrieveUserGroupListAssignedTasksByStatusTask(
			List<String> userGroupIdList, TaskStatus status, int limit) {
		this.userGroupIdList = userGroupIdList;
		this.status = status;
		this.limit = limit;
	}

	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("userGroupIdList", userGroupIdList);
		super.assertParameterNotNull("status", status);
	}

	protected TaskResult<List<UserGroupAssignedTasks>> executeTask(
			TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<List<UserGroupAssignedTasks>> taskResult = new TaskResult<List<UserGroupAssignedTasks>>();

		List<UserGroupAssignedTasks> userGroupListAssignedTasks = new ArrayList<UserGroupAssignedTasks>();

		for (String userGroupId : userGroupIdList) {
			UserGroupAssignedTasks userGroupAssignedTasks = new UserGroupAssignedTasks();
			// Long.valueOf throws NumberFormatException for a non-numeric id, which aborts the
			// whole task with no partial result.
			userGroupAssignedTasks.setUserGroupId(Long.valueOf(userGroupId));

			List<TeamsUser> userList = SecurityStorageManager.getInstance()
					.retrieveUserGroupUsers(
							new TeamsNumberIdentifier(Long
									.valueOf(userGroupId)),
							taskRequest.getStorageContext(), session);

			if (userList != null && !userList.isEmpty()) {
				
				// Trims the list to limit + 1 users; with limit 20 and 30 users, the first 21 are
				// kept. A limit of -1 yields an empty id list, and anything lower makes subList
				// throw.
				if(userList.size() > limit + 1){
					userList = userList.subList(0, limit + 1);
				}
				
				List<String> userIdList = new ArrayList<String>();

				for (TeamsUser user : userList) {
					userIdList.add(user.getUserId().toString());
				}

				List<UserAssignedTasks> userAssignedTasksList = TaskStorageManager
						.getInstance().retrieveUsersAssignedTasks(userIdList,
								status, taskRequest.getStorageContext());

				userGroupAssignedTasks
						.setTaskAssignedParticipantList(userAssignedTasksList);
			}

			// Added unconditionally, so duplicate ids in the input give duplicate entries.
			userGroupListAssignedTasks.add(userGroupAssignedTasks);
		}

		taskResult.setResultObject(userGroupListAssignedTasks);

		log.trace("<<executeTask()");
		return taskResult;
	}
}
