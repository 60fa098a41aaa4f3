/*
 * Stores one partition object, given at construction, through the shared
 * OtdsPartitionStorageManager singleton within the request's storage context. The validation
 * override passes the partition to the inherited not-null assertion, and executeTask returns a new
 * TaskResult with no result object set.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.OtdsPartitionStorageManager;
import com.eldanex.user.OtdsPartition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOtdsUserPartitionTask extends TeamsTask {
	
	private static final Log log = LogFactory.getLog(AddOtdsUserPartitionTask.class);
	
	/**
	 * Set only by the constructor, so a null passed there is what the not-null assertion sees.
	 */
	private OtdsPartition otdsPartition = null;
	
	public AddOtdsUserPartitionTask(OtdsPartition otdsPartition){
		this.otdsPartition = otdsPartition;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("otdsPartition", otdsPartition);
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The storage context comes from the TaskRequest, so the write happens in the caller's
		// storage scope rather than in one opened here.
		OtdsPartitionStorageManager.getInstance().addOtdsUserPartition(otdsPartition, taskRequest.getStorageContext());
		log.trace("<<executeTask()");
		return new TaskResult();
	}

}
