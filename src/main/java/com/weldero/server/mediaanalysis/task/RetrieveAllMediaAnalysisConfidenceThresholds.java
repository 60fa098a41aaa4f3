/*
 * Loads every stored confidence threshold through the shared MediaAnalysisStorageManager, using
 * the request's storage context, and returns the list unchanged as the task result. The task has
 * no fields beyond its logger and no inputs to validate.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class fetches all the configured MediaAnalysis confidence thresholds.
 */
public class RetrieveAllMediaAnalysisConfidenceThresholds extends TeamsTask<List<MediaAnalysisConfidenceThreshold>> {
	
	private static final Log log = LogFactory.getLog(RetrieveAllMediaAnalysisConfidenceThresholds.class);
	/**
	 * Nothing to check, since the task is built without parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

	}
	/**
	 * This method uses MediaAnalysisStorageManager to fetch the records from database.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveAllMediaAnalysisConfidenceThresholds");
		
		TaskResult<List<MediaAnalysisConfidenceThreshold>> result = new TaskResult<List<MediaAnalysisConfidenceThreshold>>();

		
		// No filtering or sorting happens here, so any order in the list is whatever the storage
		// manager produces.
		List<MediaAnalysisConfidenceThreshold> thresholdList =  MediaAnalysisStorageManager.getInstance().retrieveAllMediaAnalysisConfidenceThresholds(request.getStorageContext());
		result.setResultObject(thresholdList);
		log.debug("<<<RetrieveAllMediaAnalysisConfidenceThresholds");
		return result;
	}

}
