/*
 * Attaches video rollover content info to the video assets in a batch, working in place on the
 * Asset objects held by the given AssetEntity array. Only assets whose content type is VIDEO, in
 * any case, are considered. Unless the request suppresses permission checks, assets that fail
 * either the preview check or the summary view check are dropped. The remaining asset ids are
 * mapped to rollover object ids through VideoRolloverStorageManager, and those object ids are
 * resolved to ContentInfoEntity records through ContentInfoEntityStorageManager. Each record found
 * is stored as its asset's video rollover content, and the task returns an empty result.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.video.entity.VideoRolloverEntity;
import com.eldanex.server.video.entity.VideoRolloverStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadVideoRolloverContentInfoTask extends TeamsTask<Void>{

	private static final Log log = LogFactory.getLog(LoadVideoRolloverContentInfoTask.class);
	private AssetEntity[] assets;
	
	
	public LoadVideoRolloverContentInfoTask(AssetEntity[] assets) {
		this.assets = assets;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assets", assets);
		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The map is keyed by asset id so that failed ids can be removed and rollover rows joined
		// back to their assets; if an asset id appears twice, the last Asset seen is kept.
		Map<AssetIdentifier, Asset> assetIdToAssetMap = new HashMap<AssetIdentifier, Asset>();
		if(assets != null){
			for(AssetEntity assetEntity : assets){
				Asset asset = assetEntity.getAsset();
				
				
				if(asset != null 
						&& "VIDEO".equalsIgnoreCase(asset.getContentType())){
				
					assetIdToAssetMap.put(asset.getAssetId(), asset);
				}
			}
		}
		
		List<TeamsIdentifier> failedIds = new ArrayList<TeamsIdentifier>();
		if(assetIdToAssetMap.size() > 0){
			if(!request.isPermissionsCheckingSuppressed()){
				try {
					log.debug("Checking preview permission...");
					// Both preview and summary view permission are required; each check runs
					// on its own and the failed ids of both are dropped.
					AssetUtil.validateAssetsHavePermission(assetIdToAssetMap.values().toArray(new Asset[0]), "text.securityPolicy.permission.PreviewViewPermission");
				} catch (BaseTeamsException e) {
					// A failure that carries no per-unit ids drops nothing, so every asset stays
					// in the map.
					if(e.getIdsOfFailedUnits() != null){
						failedIds.addAll(Arrays.asList(e.getIdsOfFailedUnits()));
					}
				}
				try {
					log.debug("Checking summary permission...");
					AssetUtil.validateAssetsHavePermission(assetIdToAssetMap.values().toArray(new Asset[0]), "text.securityPolicy.permission.SummaryViewPermission");
				} catch (BaseTeamsException e) {
					if(e.getIdsOfFailedUnits() != null){
						failedIds.addAll(Arrays.asList(e.getIdsOfFailedUnits()));
					}
				}
			}
			// An id that failed both checks appears twice in the list, and removing it a second
			// time has no effect.
			if(failedIds != null && failedIds.size() > 0){
				for(TeamsIdentifier id : failedIds){
					assetIdToAssetMap.remove(id);
				}
			}
			// When every asset has been removed, both storage queries are skipped.
			if(assetIdToAssetMap.size() > 0){
				List<VideoRolloverEntity> videoRolloverEntities = VideoRolloverStorageManager.getInstance().getVideoRolloverObjectsByAsssetIds(
						assetIdToAssetMap.keySet(), request.getStorageContext());
	
				Map<TeamsIdentifier, TeamsIdentifier> objectIdToAssetIdMap = new HashMap<TeamsIdentifier, TeamsIdentifier>();
				if(videoRolloverEntities != null){
					for(VideoRolloverEntity videoRolloverEntity : videoRolloverEntities){
						// The map is reversed to object id to asset id, because the content info
						// comes back keyed by object id.
						objectIdToAssetIdMap.put(videoRolloverEntity.getObjectId(), videoRolloverEntity.getId());
					}
				}
	
				if(objectIdToAssetIdMap != null && objectIdToAssetIdMap.size() > 0){
					Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(objectIdToAssetIdMap.keySet().toArray(new TeamsIdentifier[0]), 
							request.getStorageContext());
					if(map != null && map.size() > 0){
						for(TeamsIdentifier objectId : map.keySet()){
							TeamsIdentifier assetId = objectIdToAssetIdMap.get(objectId);
							Asset asset = assetIdToAssetMap.get(assetId);
							ContentInfoEntity contentInfoEntity = map.get(objectId);
							// A RenditionContentInfo is created only when missing, so existing
							// rendition data on the asset is kept and only its rollover part is
							// set.
							if(asset.getRenditionContent() == null){
								RenditionContentInfo renditionContentInfo = new RenditionContentInfo();
								asset.setRenditionContent(renditionContentInfo);
							}
							asset.getRenditionContent().setVideoRolloverContent(contentInfoEntity.getContentInfo());
						}
					}
				}
			}
		}
		log.trace("<<executeTask()");
		return new TaskResult<Void>();
	}

	
	

}
