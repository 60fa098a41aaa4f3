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
 * Retrieve multiple UserGroups by their ID.
 */
public class RetrieveUserGroupsTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveUserGroupsTask.class);
	/** The UserGroup Ids to use to retreive the UserGroups. */
	List _groupIDs = null;
	/** The UserSession to use to execute this task */
	com.eldanex.security.SecuritySession _session = null;	

	/**
	 * Constructor
	 * @param groupIDs The List of UserGroup ids to retreive.
	 */
	public RetrieveUserGroupsTask(List groupIDs, SecuritySession session)
	{
		// The list is stored by reference; changes the caller makes before execution are seen when
		// the task runs.
		_groupIDs = groupIDs;
		// This stored session is not used by executeTask, which passes its own session argument to
		// storage.
		_session = session;
	}
	/** 
	 * Override the executeTask method to provide custom functionality for this Task. 
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		log.debug("ExecuteTask.");
		//Validate - check for parameter and/or other errors.
		assertListNotEmpty("GroupIds", _groupIDs);
		//Execute Task
		List results = null;
		
		// The null and empty check above means storage never receives an empty list of ids.
		results = SecurityStorageManager.getInstance().retrieveUserGroups(_groupIDs,
			request.getStorageContext(),
			session);
		//Build and return taskResult. 
		TaskResult taskResult = new TaskResult();
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);		
		return taskResult;
	}
	
}
