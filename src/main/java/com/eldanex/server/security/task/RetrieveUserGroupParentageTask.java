package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the parentage of a given UserGroup.
 */
public class RetrieveUserGroupParentageTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveUserGroupParentageTask.class);
	/** The UserGroup id to use to retreive the parentage. */
	private TeamsNumberIdentifier _userGroupId;
	
	/**
	 * Constructor
	 * @param userGroupId The UserGroup id to use to retrieve the parentage.
	 */
	public RetrieveUserGroupParentageTask(TeamsNumberIdentifier userGroupId)
	{
		_userGroupId = userGroupId;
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
		assertParameterNotNull("GroupId",_userGroupId);
		//Execute Task
		List results = null;
		// The storage manager receives the id unchanged and returns the parentage list; the task
		// adds no filtering or ordering.
		results = SecurityStorageManager.getInstance().retrieveUserGroupParentage(_userGroupId,
			request.getStorageContext(),
			session);
		//Build and return taskResult. 
		TaskResult taskResult = new TaskResult();
		// The list is passed through as is, so callers see exactly what storage returned,
		// including an empty list.
		taskResult.setResultObject(results);
		// Result code 0 is set only after storage returns; any storage failure leaves this method
		// as a BaseTeamsException instead.
		taskResult.getResultDetails().setResultCode(0);		
		return taskResult;
	}
	
}
