/*
 * Chooses the branch after import by reading the list wrapped under "transcodeAssetIds" in the job
 * context, returning a "YES" decider status when it holds at least one identifier and "NO" when it
 * is empty or its list data is null.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes in the transcodeAssetIds list from the job context.
 * Returns "YES" if transcodeAssetIds has one or more elements
 * else "NO"
 */
@SuppressWarnings("unchecked")
public class CheckTranscodeAssetsDecider extends BaseJobDecider {

	private static final Log log = LogFactory
			.getLog(CheckTranscodeAssetsDecider.class);
	
	public CheckTranscodeAssetsDecider() {
	}

	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext context) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeDecider()");
		}
		
		DeciderStatus status = null;
		// The key is read straight from the context map, not through a braced lookup, and the
		// wrapper itself is cast and dereferenced without a null check, so the entry must be
		// present when this decider runs.
		List<AssetIdentifier> transcodeAssetIds = ((ListContextWrapper<AssetIdentifier>) context.getData().get("transcodeAssetIds")).getListData();
		if(transcodeAssetIds != null && transcodeAssetIds.size() > 0) {
			log.debug("Job[" + jobData.getJobExecutionId() + "] contains " + transcodeAssetIds.size() + " transcodable assets");			
			status = new DeciderStatus("YES");
		} else {
			log.debug("Job[" + jobData.getJobExecutionId() + "] does not have transcodable assets");
			status = new DeciderStatus("NO");
		}
		
		if (log.isTraceEnabled()) {
			log.trace("<<executeDecider()");
		}
		return status;
	}

}
