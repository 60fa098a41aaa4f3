package com.weldero.server.asset.color.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.asset.color.AssetColorInfo;
import com.weldero.server.asset.color.entity.AssetColorInfoEntity;
import com.weldero.server.asset.color.entity.AssetColorInfoStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to save Asset color info into database. It takes color profiles and
 * asset related to that color profiles. while saving it creates AssetColorInfo
 * entities for each colors for an asset.
 *
 */
public class SaveAssetColorInfoTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(SaveAssetColorInfoTask.class);

	private AssetIdentifier assetId;

	private List<AssetColorInfo> assetColorInfos;

	/**
	 * Creates an instance of this task to save color info.
	 * 
	 * @param assetId
	 * @param assetColorInfos
	 */
	public SaveAssetColorInfoTask(AssetIdentifier assetId, List<AssetColorInfo> assetColorInfos) {
		this.assetId = assetId;
		this.assetColorInfos = assetColorInfos;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		super.assertParameterNotNull("assetId", assetId);
		super.assertParameterNotNull("assetColorInfos", assetColorInfos);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession identity) throws BaseTeamsException {
		log.trace(">>executeTask()");

		// assetId is non-null here because validation runs before executeTask.
		log.debug("Saving asset color infos. Asset Id - [" + assetId.asString() + "]");

		List<AssetColorInfoEntity> assetColorInfoEntities = new ArrayList<AssetColorInfoEntity>();

		// Always true after validation; an empty list still calls the storage manager with no
		// entities.
		if (assetColorInfos != null) {
			for (AssetColorInfo assetColorInfo : assetColorInfos) {
				// One entity per colour, all sharing the task's asset id; duplicates in the input
				// list produce duplicate entities.
				AssetColorInfoEntity assetColorInfoEntity = new AssetColorInfoEntity();
				assetColorInfoEntity.setAssetId(assetId);
				assetColorInfoEntity.setColorId(assetColorInfo.getColorId());
				assetColorInfoEntity.setAssetColorInfo(assetColorInfo);

				assetColorInfoEntities.add(assetColorInfoEntity);
			}
		}

		// Save the color info
		AssetColorInfoStorageManager.getInstance().saveAssetColorInfo(assetColorInfoEntities, request.getStorageContext());

		log.trace("<<executeTask()");

		return new TaskResult<Void>();
	}
}
