/*
 * Reads the media analysis queue through MediaAnalysisStorageManager with the request's storage
 * context and wraps the list in a TaskResult. It makes the same storage call as
 * RetrieveAllAssetsfromMediaAnalysisQueueTask and differs only in extending the raw TeamsTask
 * type.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the raw TeamsTask, so the result type comes from the executeTask signature alone and not
 * from the class.
 */
public class RetrieveAssetsfromMediaAnalysisQueueTask extends TeamsTask {
	
	private static final Log log = LogFactory
			.getLog(RetrieveAssetsfromMediaAnalysisQueueTask.class);

	
	/**
	 * No parameters are held, so there is nothing to validate.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<MediaAnalysisQueue>> executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveAssetsfromMediaAnalysisQueueTask");
		
		TaskResult<List<MediaAnalysisQueue>> result = new TaskResult<List<MediaAnalysisQueue> >();

		
		// The same retrieval call as the all-assets task, so both tasks return the same entries
		// for a given storage context.
		List<MediaAnalysisQueue> mAQueueList =  MediaAnalysisStorageManager.getInstance().retrieveAssetsfromMediaAnalysisQueue(taskRequest.getStorageContext());
		result.setResultObject(mAQueueList);
		log.debug("<<<RetrieveAssetsfromMediaAnalysisQueueTask");
		return result;
	}
}
