/*
 * Looks up the single media analysis queue entry for one asset through MediaAnalysisStorageManager
 * and returns it as the task result. The asset id is supplied at construction and must be
 * non-null.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisQueuebyAssetIdTask extends TeamsTask<MediaAnalysisQueue>{
	
	private static final Log log = LogFactory
			.getLog(RetrieveMediaAnalysisQueuebyAssetIdTask.class);
	
	/**
	 * Set only by the constructor, so the null initialiser is overwritten immediately.
	 */
	private AssetIdentifier assetId = null;

	public RetrieveMediaAnalysisQueuebyAssetIdTask(
			AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId", assetId);
		
	}	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.debug(">>>RetrieveMediaAnalysisQueuebyAssetIdTask");

		TaskResult<MediaAnalysisQueue> result = new TaskResult<MediaAnalysisQueue>();

		// Whatever the storage manager returns, including null when it finds no entry, is set as
		// the result without further checks.
		MediaAnalysisQueue queue = MediaAnalysisStorageManager.getInstance().retrieveMediaAnalysisQueuebyAssetId(assetId,request.getStorageContext());
		result.setResultObject(queue);

		log.debug("<<<RetrieveMediaAnalysisQueuebyAssetIdTask");
		return result;
	}

}
