package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns a map from user type to user count, read in one UserStorageManager call that is given
 * the caller's session and the request's storage context.
 */
public class RetrieveUserTypeToCountMap extends TeamsTask<Map<String,Integer>> {
	private static final Log log = LogFactory.getLog(RetrieveUserTypeToCountMap.class);


	@Override
    protected TaskResult<Map<String, Integer>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveUserTypeToCountMap.execute");
		
		Map<String,Integer> userTypeToCountMap = UserStorageManager.getInstance().retrieveUserTypeToCountMap(session,
				request.getStorageContext());

		TaskResult<Map<String, Integer>> taskResult = new TaskResult<Map<String,Integer>>();
		// Unlike the sibling user tasks, no result code is set on the result details; the map is
		// passed through exactly as the storage manager returns it.
		taskResult.setResultObject(userTypeToCountMap);
		
		log.trace("<<RetrieveUserTypeToCountMap.execute");
	    return taskResult;
    }

	/**
	 * Left empty, so this task runs no parameter or permission check of its own.
	 */
	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
    }

}
