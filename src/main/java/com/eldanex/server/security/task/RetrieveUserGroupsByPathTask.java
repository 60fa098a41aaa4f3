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
 * Retrive UserGroups by Path.
 */
public class RetrieveUserGroupsByPathTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveUserGroupsByPathTask.class);
	
	String path;
	
	/**
	 * Constructor.
	 */
	public RetrieveUserGroupsByPathTask(String path)
	{
		this.path = path;
	}
	/** 
	 * Override the executeTask method to provide custom functionality for this Task. 
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveUserGroupsByPathTask.");
		//Validate - check for parameter and/or other errors.
		assertParameterNotNull("Path",path);
		//Execute Task
		UserGroup [] results = null;
		// The path goes to storage unchanged; an empty string passes the null check above.
		results = SecurityStorageManager.getInstance().retrieveUserGroupsByPath(path,
			request.getStorageContext(),
			session);
		//Build and return taskResult. 
		TaskResult taskResult = new TaskResult();
		// The array from storage becomes the result object unchanged; callers must cast it to
		// UserGroup[].
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);		
		// Paired with the entry log line so the debug trace brackets each call.
		log.debug("<<<RetrieveUserGroupsByPathTask.");
		return taskResult;
	}
}
