/*
 * Counts enabled users through UserStorageManager and returns the count as an Integer result with
 * result code 0. It takes no parameters, so request validation has nothing to check.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to retrieve the count of enabled users from the TEAMS database
 *
 */
public class RetrieveEnabledUserCountTask extends TeamsTask <Integer>{
	
	private static final Log log = LogFactory.getLog(RetrieveEnabledUserCountTask.class);

	/**
	 * The Integer type argument lets callers read the count without a cast.
	 */
	@Override
	protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveEnabledUserCountTask.execute");
		
		// Argument order differs here: session comes first, then storage context, the reverse of
		// the other storage manager calls in these tasks.
		int enabledUsers = UserStorageManager.getInstance().retrieveEnabledUserCount(session, request.getStorageContext());
			
		TaskResult<Integer> taskResult = new TaskResult<Integer>();
        // The int count is autoboxed to Integer to fit TaskResult<Integer>.
        taskResult.setResultObject(enabledUsers);
        taskResult.getResultDetails().setResultCode(0);
        
        log.trace("<<RetrieveEnabledUserCountTask.execute");
        return taskResult;
	}
	
	/*
     * (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
    
}
