/*
 * Attaches stored color info records to the assets inside the given asset entities, changing those
 * entities in place and returning an empty result. executeTask indexes the entities by asset id
 * and fetches all color info entities for those ids in one storage-manager call on the assetId
 * property. It then appends each record's AssetColorInfo to the matching asset's list, creating
 * the list when absent. Color infos already on an asset are kept, so running the task twice on the
 * same entities adds each record again.
 */
package com.weldero.server.asset.color.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.asset.color.AssetColorInfo;
import com.weldero.server.asset.color.entity.AssetColorInfoEntity;
import com.weldero.server.asset.color.entity.AssetColorInfoStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to load color info to provided assets. This method retrieves color
 * info related to provided assets from database and set the color info to
 * assets.
 */
public class LoadAssetColorInfoTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(LoadAssetColorInfoTask.class);

	private AssetEntity[] assetEntities;

	/**
	 * Creates an instance of this task for given asset list.
	 * 
	 * @param assetEntities
	 */
	public LoadAssetColorInfoTask(AssetEntity[] assetEntities) {
		this.assetEntities = assetEntities;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		super.assertParameterNotNull("assetEntities", assetEntities);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		log.trace(">>executeTask()");

		log.debug("Loading asset content info into assets.");

		Map<AssetIdentifier, AssetEntity> assetsMap = new HashMap<AssetIdentifier, AssetEntity>();

		if (assetEntities != null) {
			for (AssetEntity assetEntity : assetEntities) {
				if (assetEntity.getAsset() != null) {
					// Entities with no asset are skipped; if two entities share an asset id, the
					// later one replaces the earlier in the map and only it receives color info.
					assetsMap.put(assetEntity.getAsset().getAssetId(), assetEntity);
				}
			}

			// The query filters on assetId with the map's keys, so each returned record belongs to
			// one of the mapped assets.
			List<AssetColorInfoEntity> assetColorInfoEntities = AssetColorInfoStorageManager.getInstance().getAssetColorInfoEntities(
					new ArrayList<AssetIdentifier>(assetsMap.keySet()), request.getStorageContext());
			if (assetColorInfoEntities != null) {
				for (AssetColorInfoEntity assetColorInfoEntity : assetColorInfoEntities) {
					AssetEntity assetEntity = assetsMap.get(assetColorInfoEntity.getAssetId());
					List<AssetColorInfo> assetColorInfos = assetEntity.getAsset().getAssetColorInfos();
					// The new list is set on the asset so that later records for the same asset
					// append to this same list.
					if (assetColorInfos == null) {
						assetColorInfos = new ArrayList<AssetColorInfo>();
						assetEntity.getAsset().setAssetColorInfos(assetColorInfos);
					}
					assetColorInfos.add(assetColorInfoEntity.getAssetColorInfo());
				}
			}
		}
		log.trace("<<executeTask()");
		// The result carries no value; the effect is the change to the passed-in entities.
		return new TaskResult<Void>();
	}

}
