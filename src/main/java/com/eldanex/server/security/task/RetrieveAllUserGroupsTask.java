package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for returning all user groups configured within the
 * system. Only the PUBLIC user groups are returned.
 */
public class RetrieveAllUserGroupsTask extends SecurityTask
{
	private final static Log log = LogFactory.getLog(RetrieveAllUserGroupsTask.class);

	/**
	 * Constructor
	 */
	public RetrieveAllUserGroupsTask()
	{

		super();

	}

	/**
	 * This method returns all user groups configured within the system that are
	 * owned by PUBLIC.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveAllUserGroupsTask");

		// Only PUBLIC ownership is requested, so groups with any other ownership type are never
		// returned by this task.
		String[] ownershipTypes = { "PUBLIC" };

		UserGroup[] resultArray = SecurityStorageManager.getInstance().retrieveAllUserGroups(ownershipTypes, request.getStorageContext(), session);

		TaskResult taskResult = new TaskResult();
		// Here the result object is set on the TaskResult itself, whereas the policy tasks set it
		// through getResultDetails().
		taskResult.setResultObject(resultArray);
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<RetrieveAllUserGroupsTask");
		return taskResult;
	}
}
