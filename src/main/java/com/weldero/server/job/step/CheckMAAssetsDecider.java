/*
 * Decides whether a job's assets should go to media analysis and sorts them into image,
 * intelligent-crop and video lists. Two system settings must both be "true" to proceed. Three
 * metadata field groups each give a list of model ids, and an asset is picked only if its legacy
 * model id is in the list for its content type. Each non-empty list is stored in the job context
 * under its own key, and the answer is YES if any list was stored.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.server.job.decider.AbstractJobDecider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether the job contains assets supported for media analysis.
 */
public class CheckMAAssetsDecider extends AbstractJobDecider {
	private static final Log log = LogFactory.getLog(CheckMAAssetsDecider.class);

	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeDecider()");
		DeciderStatus deciderStatus = null;

		// Analysis as a whole defaults to off, and analysis during ingest defaults to on. Both
		// must read "true", in any case, or the answer is NO.
		String maEnabled = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "MEDIAANALYSIS_ENABLED", "false");
		String ismaImport = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "ENABLE_MEDIAANALYSIS_DURING_INGEST", "true");
		if(maEnabled.equalsIgnoreCase("true") && ismaImport.equalsIgnoreCase("true")) {
			// get the asset ids
			List<AssetIdentifier> assetIdList = ((ListContextWrapper)getDataFromContext("{assetIds}", jobContext)).getListData();
			// These lists are filled only inside the try block; after it they decide the context
			// entries and the answer.
			List<AssetIdentifier> imageAnalysisAssetIds = new ArrayList<AssetIdentifier>();
			List<AssetIdentifier> videoAnalysisAssetIds = new ArrayList<AssetIdentifier>();
			List<AssetIdentifier> intelligentCropAssetIds = new ArrayList<AssetIdentifier>();

			try {
				boolean isImageModelsExists = false, isVideoModelsExists = false, isIntelligentCropModelExists=false;
				List<Integer> imageFieldGroupToModelList = null,intelligentCropFieldGroupToModelList=null, videoFieldGroupToModelList = null;
				// get the category model for Media Analysis field group
				RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS");
				// Each field group lookup gives the model ids allowed for that analysis type. A
				// null or empty result turns that type off.
				imageFieldGroupToModelList = fieldGroupToModelMapTask
											.execute(getTaskRequest(), session)
											.getResultObject();
				isImageModelsExists = (imageFieldGroupToModelList != null && imageFieldGroupToModelList.size() > 0);

				fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.INTELLIGENTCROP DATA");
				intelligentCropFieldGroupToModelList = fieldGroupToModelMapTask.execute(getTaskRequest(), session)
						.getResultObject();
				isIntelligentCropModelExists = (intelligentCropFieldGroupToModelList != null && !intelligentCropFieldGroupToModelList.isEmpty());

				// get the category model for Media Analysis Video field group
				fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
				videoFieldGroupToModelList = fieldGroupToModelMapTask
											 .execute(getTaskRequest(), session)
											 .getResultObject();
				isVideoModelsExists = (videoFieldGroupToModelList != null && videoFieldGroupToModelList.size() > 0);

				// Assets are loaded only if at least one analysis type has models, so an empty
				// model setup costs no asset retrieval.
				if(isImageModelsExists || isVideoModelsExists || isIntelligentCropModelExists) {

					AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();

					// get asset details
					AssetIdentifier[] assetIdentifiers = assetIdList.toArray(new AssetIdentifier[] {});
					RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
					AssetEntity[] assetEntity = task.execute(getTaskRequest(), session).getResultObject();

					// sort the supported assets into their analysis lists
					for (AssetEntity asset : assetEntity) {
						// Deleted, select-deleted and checked-out assets are skipped for every
						// analysis type.
						if(!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()
								&& !asset.getAsset().isCheckedOut()) {
							MediaAnalysisQueue queue = null;
							// A BITMAP asset can land in both the image list and the
							// intelligent-crop list, if its model id is in both groups.
							if (StringUtils.equals(asset.getContentType(), "BITMAP")){
								if (isImageModelsExists && imageFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId()))
									imageAnalysisAssetIds.add(asset.getAsset().getAssetId());
								if (isIntelligentCropModelExists && intelligentCropFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId())) {
									intelligentCropAssetIds.add(asset.getAsset().getAssetId());
								}
							}
							else if (StringUtils.equals(asset.getContentType(), "VIDEO") || StringUtils.equals(asset.getContentType(), "AUDIO")) {
								// VIDEO and AUDIO assets share the video field group's models and
								// the same list.
								if (isVideoModelsExists && videoFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId()))
									videoAnalysisAssetIds.add(asset.getAsset().getAssetId());
							}								
						}
					}
				}
			}
			catch (BaseTeamsException e) {
				log.error("Error occured while adding Media Analysis assets to queue", e);
			}

			// Each non-empty list is written under its own key, so a later step finds only the
			// lists that have entries.
			boolean analysisAssetsExists = false;
			if (imageAnalysisAssetIds.size() > 0) {
				setDataToContext("imageAnalysisAssetIds", new ListContextWrapper(imageAnalysisAssetIds), jobContext);
				analysisAssetsExists = true;
			}
			if (videoAnalysisAssetIds.size() > 0) {
				setDataToContext("videoAnalysisAssetIds", new ListContextWrapper(videoAnalysisAssetIds), jobContext);
				analysisAssetsExists = true;
			}
			if (intelligentCropAssetIds.size() > 0) {
				setDataToContext("intelligentCropAssetIds",
						new ListContextWrapper(intelligentCropAssetIds), jobContext);
				analysisAssetsExists = true;
			}

			if (analysisAssetsExists) {
				deciderStatus = new DeciderStatus("YES");
			} else {
				deciderStatus = new DeciderStatus("NO");
			}
		}
		else
			deciderStatus = new DeciderStatus("NO");

		return deciderStatus;
	}
}
