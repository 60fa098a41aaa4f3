/*
 * Saves one MediaAnalysisDetails record through the storage manager within the request's storage
 * context, leaving the choice between insert and update to the storage manager. Validation
 * requires a record with a job id before anything is stored.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisDetails;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddorUpdateMediaAnalysisDetailsTask extends TeamsTask<MediaAnalysisDetails> {

	private static final Log log = LogFactory.getLog(AddorUpdateMediaAnalysisDetailsTask.class);

	private MediaAnalysisDetails mADetails;

	public AddorUpdateMediaAnalysisDetailsTask(MediaAnalysisDetails mADetails) {
		this.mADetails = mADetails;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The record is checked before its job id is read from it.
		super.assertParameterNotNull("mADetails", mADetails);
		super.assertParameterNotNull("jobId", mADetails.getJobId());
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>AddMediaAnalysisDetailsTask");
		// The write shares the request's storage context, so it belongs to whatever unit of work
		// the caller manages.
		MediaAnalysisStorageManager.getInstance().addorUpdateMediaAnalysisDetails(mADetails, request.getStorageContext());
		log.debug("<<<AddMediaAnalysisDetailsTask");
		// The result is empty; the saved record is not handed back.
		return new TaskResult();
	}

}
