/*
 * Counts the media analysis jobs that match a retrieval request and returns the total as an
 * Integer result. It uses the same request type as RetrieveMediaAnalysisJobByStatusTask, so a
 * caller can pair the count with page fetches that use a start index and page size. The request is
 * fixed at construction and checked for null before the storage manager is queried.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisJobRetrievalRequest;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisJobCountByStatusTask extends TeamsTask<Integer>{

	private static Log log = LogFactory.getLog(RetrieveMediaAnalysisJobCountByStatusTask.class);
	
	private MediaAnalysisJobRetrievalRequest retrievalRequest;

	public RetrieveMediaAnalysisJobCountByStatusTask(MediaAnalysisJobRetrievalRequest retrievalRequest) {
		this.retrievalRequest = retrievalRequest;
	}

	@Override
	protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException {
		 log.trace(">>RetrieveMediaAnalysisJobCountByStatusTask");
		TaskResult<Integer> result = new TaskResult<Integer>();
		// The Integer comes straight from the storage manager, and any null it returns is placed
		// into the result unchanged.
		Integer count = MediaAnalysisStorageManager.getInstance().retrieveAllMAJobsByStatusCount(retrievalRequest, request.getStorageContext());
		 log.trace("<<RetrieveMediaAnalysisJobCountByStatusTask");
		result.setResultObject(count);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// This is the task's only precondition; the content of the request, such as which statuses
		// it names, is not inspected here.
		super.assertParameterNotNull("retrievalRequest", retrievalRequest);
	}
}
