/*
 * Unlocks one asset after a job step unless its content type is VIDEO or AUDIO. The asset id and
 * content type are read from the job context under keys set on the step.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnlockNonTranscodableAssetStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(UnlockNonTranscodableAssetStep.class);
	
	/**
	 * Both fields hold context keys, set by configuration, not the asset values themselves.
	 */
	private String assetId;
	private String contentType;
	
    @Override
    public StepStatus executeBaseStep(JobData jobData,
    		JobContext jobContext,
    		SecuritySession securitySession) throws BaseTeamsException {
    	// This local variable shadows the field: it is the id looked up with the key the field
    	// holds.
    	String assetId = (String) getDataFromContext(getAssetId(), jobContext);
    	String assetContentType = (String) getDataFromContext(getContentType(), jobContext);
    	
		// A blank id skips the unlock. A null or unknown content type is treated as
		// non-audio/video, so that asset is unlocked.
		if (StringUtils.isNotBlank(assetId) &&
				!"VIDEO".equalsIgnoreCase(assetContentType) &&
				!"AUDIO".equalsIgnoreCase(assetContentType)) {

	    	log.debug("Unlocking asset:"+assetId+" whose supplied content type is:"+assetContentType);
			UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(new AssetIdentifier[]{new AssetIdentifier(assetId)});
			// The bulk result is only logged. A failed unlock does not change the step status,
			// which is always COMPLETED unless the task throws.
			TaskResult<BulkAssetResult> taskResult = unlockAssetsTask.execute(getTaskRequest(), securitySession);
			BulkProcessingResult<BulkAssetResult> bulkAssetResult = taskResult.getResultDetails();
			log.debug("UnLock assets status: "+bulkAssetResult.isSuccessful());
		}
    	
        return StepStatus.COMPLETED;
    }

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetIdKey) {
		this.assetId = assetIdKey;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
}
