/*
 * Returns the partitions stored through OtdsPartitionStorageManager, read in the request's storage
 * context, as the result object. The validation override is empty because the task takes no
 * parameters.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.OtdsPartitionStorageManager;
import com.eldanex.user.OtdsPartition;

import java.util.List;

public class RetrieveAllOtdsPartitionsTask extends TeamsTask<List<OtdsPartition>> {

	public RetrieveAllOtdsPartitionsTask(){
		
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
		
		List<OtdsPartition> otdsPartitions = OtdsPartitionStorageManager.getInstance().retrieveAllOtdsPartitions(taskRequest.getStorageContext());
		
		// Set on TaskResult directly rather than on its result details, and no result code is set
		// here.
		taskResult.setResultObject(otdsPartitions);
		
		return taskResult;
	}

}
