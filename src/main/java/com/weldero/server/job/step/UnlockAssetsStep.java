/*
 * Unlocks a list of assets read from the job context with one bulk unlock task. The configured
 * assetIds value is a context key, not the ids themselves: the step resolves it through
 * getDataFromContext and returns COMPLETED whatever the unlock returns, logging the bulk outcome
 * only at debug level.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnlockAssetsStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(UnlockAssetsStep.class);
	/**
	 * Context key under which the asset id list is stored, set by configuration through
	 * setAssetIds.
	 */
	private String assetIds;

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {

		// The resolved value must be a ListContextWrapper; a value of any other type fails this
		// cast.
		List<AssetIdentifier> assetIds = ((ListContextWrapper) getDataFromContext(getAssetIds(), jobContext)).getListData();

		if (assetIds != null) {
			UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
			
			TaskResult<BulkAssetResult> taskResult = unlockAssetsTask.execute(getTaskRequest(), securitySession);
			BulkProcessingResult<BulkAssetResult> bulkAssetResult = taskResult.getResultDetails();
			
			log.debug("UnLock assets status: " + bulkAssetResult.isSuccessful());
			
		}
		return StepStatus.COMPLETED;

	}

	public String getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(String assetIdsKey) {
		this.assetIds = assetIdsKey;
	}

}
