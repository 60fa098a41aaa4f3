/*
 * Fills in deep zoom details on a batch of already loaded assets. The task indexes the assets by
 * asset id, fetches all their deep zoom records in one query through DeepZoomStorageManager, and
 * sets each record's info on the matching asset. Assets with no record are left unchanged.
 */
package com.weldero.server.deepzoom.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.deepzoom.entity.DeepZoomInfoEntity;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadDeepZoomInfoTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(LoadDeepZoomInfoTask.class);
	
	private AssetEntity[] assetEntities;
	
	public LoadDeepZoomInfoTask(AssetEntity[] assetEntities) {
		this.assetEntities = assetEntities;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetEntities", assetEntities);
		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
			Map<AssetIdentifier, AssetEntity> assetsMap = new HashMap<AssetIdentifier, AssetEntity>();
			if(assetEntities!=null){
				// Entries whose asset is null are skipped. If two entities share an asset id, the
				// later one replaces the earlier, and only the later one receives deep zoom info.
				for(AssetEntity assetEntity: assetEntities){
					if(assetEntity.getAsset()!=null){
						assetsMap.put(assetEntity.getAsset().getAssetId(), assetEntity);
					}
				}
				List<DeepZoomInfoEntity> deepZoomInfoEntities = DeepZoomStorageManager.getInstance().getDeepZoomInfoEntities(new ArrayList<AssetIdentifier>(assetsMap.keySet()), request.getStorageContext());
				if(deepZoomInfoEntities!=null){
					for(DeepZoomInfoEntity deepZoomInfoEntity : deepZoomInfoEntities){
						// Every returned record was queried by a key of assetsMap, so the lookup
						// finds an entity.
						AssetEntity assetEntity = assetsMap.get(deepZoomInfoEntity.getAssetId());
						assetEntity.getAsset().setDeepZoomInfo(deepZoomInfoEntity.getDeepZoomInfo());
					}
				}
			}
		
		log.trace("<<executeTask()");
		
		return new TaskResult<Void>();
	}

}
