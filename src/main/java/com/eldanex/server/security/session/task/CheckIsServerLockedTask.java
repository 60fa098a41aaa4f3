/*
 * Asks the session storage manager whether the server is currently locked and returns the answer
 * as a Boolean task result. No request data is used, so validation is empty, and the lookup runs
 * against the request's storage context.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to check whether OTMM server is locked or not
 * 
 *
 */
public class CheckIsServerLockedTask extends TeamsTask<Boolean>
{

    private static final Log log = LogFactory.getLog(CheckIsServerLockedTask.class);
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,SecuritySession context)
					throws BaseTeamsException 
	{
		log.debug( ">>CheckIsServerLockedTask" );
		// The false default is overwritten by the storage call below, so it only survives if that
		// call throws, and then no result is built at all.
		boolean isServerLocked = false;
		
		SecuritySessionStorageManager secSessionStorageManager =SecuritySessionStorageManager.getInstance();			
		isServerLocked = secSessionStorageManager.checkIfOTMMServerLocked(request.getStorageContext());	
		log.debug( "<<CheckIsServerLockedTask" );
			
		// The primitive is autoboxed when it is stored, so the result object is never null.
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		result.setResultObject(isServerLocked);
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		// No incoming data
	}
}
