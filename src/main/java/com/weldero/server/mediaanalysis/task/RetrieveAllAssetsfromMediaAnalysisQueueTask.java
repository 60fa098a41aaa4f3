/*
 * Fetches every entry of the media analysis queue through the shared MediaAnalysisStorageManager
 * and returns them as a typed list in a TaskResult. It takes no constructor arguments and does no
 * filtering of its own.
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

public class RetrieveAllAssetsfromMediaAnalysisQueueTask extends
		TeamsTask<List<MediaAnalysisQueue>> {
	
	private static final Log log = LogFactory
			.getLog(RetrieveAllAssetsfromMediaAnalysisQueueTask.class);

	
	/**
	 * Left empty because the task holds no parameters to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<MediaAnalysisQueue>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>RetrieveAllAssetsfromMediaAnalysisQueueTask");
		
		TaskResult<List<MediaAnalysisQueue>> result = new TaskResult<List<MediaAnalysisQueue>>();

		
		// The list is whatever the storage manager returns for this request's storage context; it
		// is placed into the result unchanged.
		List<MediaAnalysisQueue> mAQueueList =  MediaAnalysisStorageManager.getInstance().retrieveAssetsfromMediaAnalysisQueue(request.getStorageContext());
		result.setResultObject(mAQueueList);
		log.debug("<<<RetrieveAllAssetsfromMediaAnalysisQueueTask");
		return result;
	}
}
