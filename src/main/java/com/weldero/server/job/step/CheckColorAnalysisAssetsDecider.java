/*
 * Decides YES or NO on whether a job has bitmap assets for color extraction. The list of those
 * asset ids is stored in the job context for later steps.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.decider.AbstractJobDecider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether the job contains bitmap assets eligible for color extraction.
 */
public class CheckColorAnalysisAssetsDecider extends AbstractJobDecider {
	private static final Log log = LogFactory.getLog(CheckColorAnalysisAssetsDecider.class);
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext, SecuritySession session) {
		log.trace(">>executeDecider()");
		DeciderStatus deciderStatus = null;
		// Defaults to "false" when the setting is absent. Only "true", in any case, enables the
		// check; any other value gives NO.
		String colorAnalysisEnabled = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG", "EXTRACT_COLOR_INFO", Boolean.FALSE.toString());
		if(colorAnalysisEnabled.equalsIgnoreCase(Boolean.TRUE.toString())) {
			try {
				// get the asset ids
				Object assetIdsObject = getDataFromContext("{assetIds}", jobContext); 
				// If the {assetIds} context entry is missing, the answer is NO without loading any
				// assets.
				if (assetIdsObject != null) {
					List<AssetIdentifier> assetIds = getAssetIds(assetIdsObject);
					// get asset details
					AssetIdentifier[] assetIdentifiers = assetIds.toArray(new AssetIdentifier[] {});
					RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, new AssetDataLoadRequest());
					AssetEntity[] assetEntity = task.execute(getTaskRequest(), session).getResultObject();
					// add the assets of image type to the list
					List<AssetIdentifier> colorAnalysisAssetIds = new ArrayList<AssetIdentifier>();
					// An asset qualifies only if it is not deleted, not select-deleted, not
					// checked out, and its content type is exactly "BITMAP", compared with case.
					for (AssetEntity asset : assetEntity) {
						if(!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted() 
								&& !asset.getAsset().isCheckedOut()
								&& StringUtils.equals(asset.getContentType(), "BITMAP"))
								colorAnalysisAssetIds.add(asset.getAsset().getAssetId());	
					}

					if (colorAnalysisAssetIds.size() > 0) {
						log.debug("Job[" + jobData.getJobExecutionId() + "] contains " + colorAnalysisAssetIds.size() + " filtered assets");
						// Stored only when there is at least one qualifying asset, under the key
						// colorAnalysisAssetIds that downstream steps read.
						setDataToContext("colorAnalysisAssetIds", new ListContextWrapper(colorAnalysisAssetIds), jobContext);
						deciderStatus = new DeciderStatus("YES");
					}
					else {
						log.debug("No Assets found for Job[" + jobData.getJobExecutionId() + "] ");
						deciderStatus = new DeciderStatus("NO");
					}
				}
				else
					deciderStatus = new DeciderStatus("NO");
			}
			catch (BaseTeamsException e) {
				setDataToContext("jobStatus", StepStatus.COMPLETED_WITH_ERRORS.name(), jobContext);
				log.error("Error occured while processing color extraction assets to queue", e);
				deciderStatus = new DeciderStatus("NO");
			}
		}
		else
			deciderStatus = new DeciderStatus("NO");
					
		log.trace(">>executeDecider()");
		return deciderStatus;
	}
}
