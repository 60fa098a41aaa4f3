/*
 * Records which asset a saved search uses as its thumbnail. executeTask loads the search and
 * rejects a missing one. It then requires the caller to be a system administrator or the search's
 * creator. Next it fetches the asset through RetrieveAssetTask, stores the fetched asset's id on
 * the search, and persists the search. Each failure ends in an exception, so a returned empty
 * result means the update was made.
 */
package com.eldanex.server.search.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetSavedSearchThumbnailTask extends TeamsTask<Void> 
{
	private static final Log log  = LogFactory.getLog(SetSavedSearchThumbnailTask.class);
	private TeamsNumberIdentifier _searchId = null;
	private AssetIdentifier _assetId = null;

	public SetSavedSearchThumbnailTask(TeamsNumberIdentifier searchId, AssetIdentifier assetId)
	{	
		this._searchId = searchId;
		this._assetId = assetId;
	}


	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>>executeTask");

		//
		// find search
		//
		Search search = SearchEntityStorageManager.getInstance().retrieveSearch(_searchId, false, session, request.getStorageContext());
		// A missing search ends the task with a message key and the requested id, before any
		// ownership or asset checks run.
		if (search == null)
		{
			throw new BaseTeamsException("message.error.search.id.not.found", "no saved search found with specified id [" + _searchId + "]");
		}
		
		// System administrators skip the ownership check. Any other caller must be the user
		// recorded as the search's creator.
		if (!session.isSystemAdministrator())
		{
			UserIdentifier userId = session.getUserId();
			if (!search.getCreateUserId().equalsId(userId))
			{
				throw new BaseTeamsException("message.error.search.not.search.owner", "not saved search owner");
			}
		}
		
		// The asset is fetched only after the ownership check passes, so a non-owner gets the
		// owner error whatever asset id was given.
		TaskResult<AssetEntity> assetResult = new RetrieveAssetTask(_assetId, true).execute(request, session);
		AssetEntity assetEntity = assetResult.getResultObject();
		
		//use the id of the retrieved asset
		AssetIdentifier assetId = assetEntity.getAsset().getAssetId();
		
		//
		// set thumbnail asset id
		//
		search.setThumbnailAssetId(assetId);
		
		//
		// persist update
		//
		SearchEntityStorageManager.getInstance().updateSearch(search, request.getStorageContext(), session);
		
		log.trace("<<<executeTask");
		// The result carries no object; success is signalled only by the absence of an exception.
		return new TaskResult<Void>();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// Both identifiers must be present before executeTask touches storage.
		assertParameterNotNull("searchId", _searchId);
		assertParameterNotNull("assetId", _assetId);
	}
}
