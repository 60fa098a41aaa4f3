/*
 * Fetches user partitions from the directory service through the static OtdsServices call and
 * returns them as the result object. The list holds the client library's OtdsPartition type, not
 * the com.eldanex.user type returned by RetrieveAllOtdsPartitionsTask, and the validation override
 * takes no parameters to check.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.otds.OtdsServices;
import com.weldero.otds.client.OtdsPartition;

import java.util.List;

public class RetrieveAllUserPartitionsFromOtdsTask extends TeamsTask<List<OtdsPartition>> {

	public RetrieveAllUserPartitionsFromOtdsTask(){
		
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult<List<OtdsPartition>> executeTask(
			TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException {
		
		TaskResult<List<OtdsPartition>> taskResult = new TaskResult<List<OtdsPartition>>();
		
		List<OtdsPartition> otdsPartitions = null;
		
		try {
			// Any exception, checked or unchecked, is rewrapped as a BaseTeamsException with a
			// generic message key and the cause kept, so callers handle one failure type.
			otdsPartitions = OtdsServices.retrieveUserPartitions();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.container.default", "Error while retrieving user partitions from OTDS", e);
		}
		
		taskResult.setResultObject(otdsPartitions);
		
		return taskResult;
	}

}
