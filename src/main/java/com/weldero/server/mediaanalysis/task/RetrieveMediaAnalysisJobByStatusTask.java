/*
 * Returns one page of media analysis jobs that match a retrieval request, such as jobs in a given
 * status. The request, the start index and the page size are fixed in the constructor. Only the
 * request is checked for null, and the three values pass straight to
 * MediaAnalysisStorageManager.retrieveAllJobsByStatus with the request's storage context. Paired
 * with RetrieveMediaAnalysisJobCountByStatusTask, which gives the total count for the same
 * retrieval request.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisJobRetrievalRequest;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisJobByStatusTask extends TeamsTask<List<MediaAnalysisQueue>> {
	private static Log log = LogFactory.getLog(RetrieveMediaAnalysisJobByStatusTask.class);
	
	private MediaAnalysisJobRetrievalRequest retrievalRequest;
	/**
	 * The zero initialisers are always overwritten by the constructor, so they never apply.
	 */
	private int startIndex = 0;
	private int count = 0;

	/**
	 * startIndex and count are stored as given; negative or zero values reach the storage manager
	 * without any check here.
	 */
	public RetrieveMediaAnalysisJobByStatusTask(MediaAnalysisJobRetrievalRequest retrievalRequest,int startIndex, int count) {
		this.retrievalRequest = retrievalRequest;
		this.startIndex = startIndex;
		this.count = count;
	}

	@Override
	protected TaskResult<List<MediaAnalysisQueue>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>RetrieveMediaAnalysisJobByStatusTask");
		// This empty list is replaced by the storage result two lines below.
		List<MediaAnalysisQueue> videoJobList = new ArrayList<MediaAnalysisQueue>();
	
		TaskResult<List<MediaAnalysisQueue>> result = new TaskResult<List<MediaAnalysisQueue>>();	
		videoJobList = MediaAnalysisStorageManager.getInstance().retrieveAllJobsByStatus(retrievalRequest, startIndex, count,request.getStorageContext());
		log.trace("<<RetrieveMediaAnalysisJobByStatusTask");
		result.setResultObject(videoJobList);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the retrieval request is asserted. The paging integers are primitives and so cannot
		// be null.
		super.assertParameterNotNull("retrievalRequest", retrievalRequest);
	}
}
