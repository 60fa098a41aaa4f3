/*
 * Counts the video transcode jobs matching a status-based retrieval request. It asks the
 * VideoTranscodeJobStorageManager singleton, passing the task request's storage context, and
 * returns that Integer as the result object.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoJobRetrievalRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveVideoJobsByStatusCountTask extends TeamsTask<Integer> {

	private static Log log = LogFactory.getLog( RetrieveVideoJobsByStatusCountTask.class );

	private VideoJobRetrievalRequest retrievalRequest;

	public RetrieveVideoJobsByStatusCountTask(VideoJobRetrievalRequest retrievalRequest) {
		super();
		this.retrievalRequest = retrievalRequest;

	}

	@Override
	protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>RetrieveVideoJobByStatusTask");

		TaskResult<Integer> result = new TaskResult<Integer>();

		Integer count = VideoTranscodeJobStorageManager.getInstance().retrieveAllTranscodeJobsByStatusCount(retrievalRequest,request.getStorageContext());

		log.trace("<<RetrieveVideoJobByStatusTask");

		result.setResultObject(count);

		return result;
	}

	/**
	 * No parameter is checked here, so a null retrievalRequest is passed straight to the storage
	 * manager.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
 
	}

}
