/*
 * Locks a list of assets taken from the job context and logs how many were requested against how
 * many were locked. The value under the assetIds key must be a ListContextWrapper of identifiers.
 * The lock task runs with the step's shared TaskRequest, and its outcome is only logged, not
 * written back to the context.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locks the assets whose ids are stored in the job context under the
 * configured key. Can be used by defining a &lt;job-step&gt; element in
 * a &lt;job&gt; xml.
 */
public class LockAssetsStep extends AbstractBaseStep {
	private static final Log log = LogFactory
			.getLog(LockAssetsStep.class);

	private String assetIds;

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>executeBaseStep");
		
		ListContextWrapper<AssetIdentifier>  listContextWrapper = (ListContextWrapper<AssetIdentifier>)getDataFromContext(getAssetIds(), jobContext);
		List<AssetIdentifier> assetIds = listContextWrapper.getListData();
		// A wrapper whose list is null skips locking, and the step still completes.
		if(assetIds != null){

			LockAssetsTask lockAssetsTask = new LockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
	
			TaskResult<BulkAssetResult> taskResult = lockAssetsTask.execute(getTaskRequest(), securitySession);
			BulkProcessingResult<BulkAssetResult> bulkAssetResult = 
				taskResult.getResultDetails();
			
			// Comparing the two counts shows partial failures; for example, 5 requested and 4
			// locked means one asset could not be locked.
			log.debug("Requested asset id count: " + assetIds.size());
			log.debug("Locked asset count: " + bulkAssetResult.getSuccessfulObjects().size());
		}			
		log.trace("<<executeBaseStep");
		return StepStatus.COMPLETED;
	}

	public String getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(String assetIds) {
		this.assetIds = assetIds;
	}
}
