/*
 * Turns either an explicit id list or a selection context into a list of asset ids that includes
 * every version of those assets. A selection is first resolved by running SelectionContextTask,
 * and its ids are copied into _assetIdList, so that field holds the resolved ids for this and any
 * later execution. The ids are then loaded in bulk. Ids of container entities among them go first
 * in the output, followed by the id of each entity the storage manager returns as a version. If no
 * ids are available, the result object stays unset.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieving the ids of all versions of the given assets, given
 * either a list of asset ids or a selectionContext.
 * 
 */
public class RetrieveAssetVersionsTask extends TeamsTask
{
	private static final Log log = LogFactory
			.getLog(RetrieveAssetVersionsTask.class);
	private List<AssetIdentifier> _assetIdList;
	private SelectionContext selectionContext;

	public RetrieveAssetVersionsTask(List<AssetIdentifier> assetIdList)
	{
		_assetIdList = assetIdList;
	}

	public RetrieveAssetVersionsTask(SelectionContext selectionContext)
	{
		this.selectionContext = selectionContext;
	}

	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>executeTask()");
		TaskResult<List<AssetIdentifier>> result = new TaskResult<List<AssetIdentifier>>();
		// An id list given to the constructor wins; the selection context is used only when no
		// list was set, which happens only with the other constructor.
		if (_assetIdList ==null && selectionContext !=null)
		{
			SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);
			List<TeamsIdentifier> assetsList = selectionContextTask.execute(request, session).getResultObject();
			// A null or empty selection leaves _assetIdList null, so the block below is skipped
			// and the result carries no list.
			if (assetsList !=null && assetsList.size()>0)
			{
				List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(
						assetsList.size());
				for (TeamsIdentifier id : assetsList)
				{
					// Each generic selection id is converted through its string form into an asset
					// identifier.
					assetIds.add(new AssetIdentifier(id.asString()));
				}

				_assetIdList = assetIds;
			}
		}
		if (_assetIdList !=null)
		{
			// executeTask is called directly here, not execute as was done for
			// SelectionContextTask above.
			TaskResult<AssetEntity[]> assetResult = new RetrieveAssetsTask(_assetIdList).executeTask(request, session);
			AssetEntity[] assets = assetResult.getResultObject();
			List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
			// Only container entities contribute ids from this first load, and their ids come
			// before the version ids added below.
			for (AssetEntity entity : assets)
			{
				if (entity instanceof ContainerEntity)
				{
					assetIds.add(entity.getAsset().getAssetId());
				}
			}

			AssetIdentifier[] assetIdentifiers = null;
			assetIdentifiers = _assetIdList
				.toArray(new AssetIdentifier[_assetIdList
						.size()]);
			// The version lookup takes an array, so the list is converted first, and the assets
			// variable is reused for its output.
			assets = AssetEntityStorageManager
				.getInstance()
				.getAllVersionsForAssets(assetIdentifiers, request
						.getStorageContext(), session);

			for (AssetEntity assetEntity : assets)
			{
				// Version ids are appended after the container ids with no duplicate check.
				assetIds.add(assetEntity.getAsset().getAssetId());
			}

			result.setResultObject(assetIds);
		}

		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session)
	{
	}
}
