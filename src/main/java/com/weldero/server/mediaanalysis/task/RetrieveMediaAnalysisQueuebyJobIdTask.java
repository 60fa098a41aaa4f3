/*
 * Fetches the media analysis queue entry identified by a job id string through
 * MediaAnalysisStorageManager and returns it as a typed TaskResult. The job id is supplied at
 * construction and only checked for null.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisQueuebyJobIdTask extends TeamsTask<MediaAnalysisQueue>{

	private static final Log log = LogFactory
			.getLog(RetrieveMediaAnalysisQueuebyJobIdTask.class);

	/**
	 * Only the constructor assigns the job id, and the assertion rejects null; an empty string
	 * would still pass.
	 */
	private String jobId = null;

	public RetrieveMediaAnalysisQueuebyJobIdTask(String jobId) {
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only null is rejected; the format of the id is not checked here.
		super.assertParameterNotNull("jobId", jobId);
	}

	@Override
	protected TaskResult<MediaAnalysisQueue> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>RetrieveMediaAnalysisQueuebyJobIdTask");

		TaskResult<MediaAnalysisQueue> result = new TaskResult<MediaAnalysisQueue>();

		// The lookup uses the request's storage context. The entry found, or whatever the storage
		// manager returns when none matches, becomes the result object as is.
		MediaAnalysisQueue queue = MediaAnalysisStorageManager.getInstance().retrieveMediaAnalysisQueuebyJobId(jobId, request.getStorageContext());

		result.setResultObject(queue);

		log.debug("<<<RetrieveMediaAnalysisQueuebyJobIdTask");

		return result;
	}

}
