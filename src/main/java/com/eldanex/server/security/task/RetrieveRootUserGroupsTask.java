/*
 * Returns the root user groups as a list obtained from the security storage manager, using the
 * request's storage context and the session. The list is set directly as the task result object
 * and the result code is set to 0; nothing is checked or filtered here.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for returning the root user groups.
 */
public class RetrieveRootUserGroupsTask 
	extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveRootUserGroupsTask.class);
	
	/**
	 * Constructor
	 */
	public RetrieveRootUserGroupsTask()
	{
		super();
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug("ExecuteTask.");
		
		// Raw List; the element type is whatever retrieveRootUserGroups returns.
		List results = null;
		
		//-------------------------------------------------------------------
		// retrieve the root user groups
		//-------------------------------------------------------------------
		results = SecurityStorageManager.getInstance().retrieveRootUserGroups(request.getStorageContext(), session);
		
		//-------------------------------------------------------------------
		// formulate a task result
		//-------------------------------------------------------------------
		TaskResult taskResult = new TaskResult();
		// The list is set on the TaskResult itself, while some other tasks here set their result
		// on the result details.
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);
		
		return taskResult;
	}
}
