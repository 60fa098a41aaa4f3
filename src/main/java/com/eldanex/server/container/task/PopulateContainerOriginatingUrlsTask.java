/*
 * Fills in the originating thumbnail and preview URLs on containers, using the renditions of the
 * assets those containers point to. The caller passes two maps from asset id to the containers
 * that want that asset's thumbnail or preview URL. The task merges their keys, loads all those
 * assets in one nested RetrieveAssetsAndDataTask call, and hands each asset's renditions to
 * populateUrls. The URLs are written directly onto the container objects held in the maps, so the
 * task returns no result object.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopulateContainerOriginatingUrlsTask extends
		TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(PopulateContainerOriginatingUrlsTask.class);

	/**
	 * Containers listed here receive the thumbnail URL of the keyed asset, and the preview map
	 * below gets the preview URL in the same way; the task only reads both maps.
	 */
	private Map<AssetIdentifier, List<ContainerEntity>> _thumbAssetIdContainerMap = null;
	private Map<AssetIdentifier, List<ContainerEntity>> _previewAssetIdContainerMap = null;
	

	public PopulateContainerOriginatingUrlsTask(Map<AssetIdentifier, List<ContainerEntity>> thumbAssetIdContainerMap, 
					Map<AssetIdentifier, List<ContainerEntity>> previewAssetIdContainerMap) {
		this._thumbAssetIdContainerMap = thumbAssetIdContainerMap;
		this._previewAssetIdContainerMap = previewAssetIdContainerMap;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// executeTask reads both key sets with no null checks, so a null map is rejected here
		// instead.
		super.assertParameterNotNull("thumbAssetIdContainerMap", _thumbAssetIdContainerMap);
		super.assertParameterNotNull("previewAssetIdContainerMap", _previewAssetIdContainerMap);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		//combine the thumbAssetIdContainerMap keys and the previewAssetIdContainer keys into one array, 
		// then retrieve the assets with their thumbnail and preview info.
		//populate the container entity originating urls from the asset renditions and return. 
		Set<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>();
		// The set holds each asset once even if it appears in both maps; for thumb keys {A,B} and
		// preview keys {B,C} the request asks for {A,B,C}, three ids.
		assetIdSet.addAll(_thumbAssetIdContainerMap.keySet());
		assetIdSet.addAll(_previewAssetIdContainerMap.keySet());
		
		// With no ids the retrieval is skipped and the task still returns an empty result.
		if(!assetIdSet.isEmpty()){
			//convert to array
			AssetIdentifier []arr = assetIdSet.stream().toArray(AssetIdentifier[]::new);
			AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
			// Both flags are set because populateUrls needs the thumbnail content and the preview
			// content of each asset.
			assetDataLoadRequest.setLoadThumbnailAndKeywordInfo(true);
			assetDataLoadRequest.setLoadPreviewAndSynopsisInfo(true);
			RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(arr,assetDataLoadRequest);
			// The nested task runs under the same request and session as this task.
			TaskResult<AssetEntity[]> result = task.execute(request, session);
			AssetEntity[] assetEntities = result.getResultObject();
			for (int i = 0; i < assetEntities.length; i++) {
				// An entity or asset that comes back null is skipped, so its containers keep their
				// current URLs.
				if(assetEntities[i] != null && assetEntities[i].getAsset() != null){
					Asset asset = assetEntities[i].getAsset();
					RenditionContentInfo rendtionContentInfo = asset.getRenditionContent();
					if(rendtionContentInfo != null){
						ContentInfo thumbnailContentInfo = rendtionContentInfo.getThumbnailContent();
						ContentInfo previewContentInfo = rendtionContentInfo.getPreviewContent();
						
						//now associate these renditions with containers using originating urls.
						populateUrls(asset.getAssetId(), thumbnailContentInfo, previewContentInfo);
						
					}
				}
			}
		}
		return new TaskResult<Void>();
	}

	/**
	 * Containers are looked up by the asset's own id, so the order of the returned entities has no
	 * effect on which containers are updated.
	 */
	private void populateUrls(AssetIdentifier assetId, ContentInfo thumbnailContentInfo, ContentInfo previewContentInfo) {
		if(thumbnailContentInfo != null){
			List<ContainerEntity> containerEntityList = _thumbAssetIdContainerMap.get(assetId);
			if(containerEntityList != null){
				for (ContainerEntity containerEntity : containerEntityList) {
					// Each container in the list gets the same URL, replacing any value it held.
					containerEntity.getContainer().setOriginatingThumbnailUrl(thumbnailContentInfo.getUrl());
				}
			}
		}
		if(previewContentInfo != null){
			List<ContainerEntity> containerEntityList = _previewAssetIdContainerMap.get(assetId);
			if(containerEntityList != null){
				for (ContainerEntity containerEntity : containerEntityList) {
					containerEntity.getContainer().setOriginatingPreviewUrl(previewContentInfo.getUrl());
				}
			}
		}
	}

	
	
}
