package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of version history for a given asset.
 * 
 */
public final class RetrieveAssetHistoryTask extends AssetTask
{

	private static final Log log = LogFactory.getLog(RetrieveAssetHistoryTask.class);
	private boolean _createResultSet = false;
	private boolean _sortAscendingByVersion = false;

	/**
	 * Creates a task that retrieves a list of the version history of a given
	 * asset.
	 * 
	 * @param assetId the identifier of the asset for which to retrieve the
	 * versions.
	 * @param createResultSet <code>true</code> if a new result set should be
	 * created containing the result set.
	 * @param sortAscendingByVersion <code>true</code> if the version history
	 * should be sorted in ascending order. If <code>false</code> history is
	 * sorted in descending order.
	 */
	public RetrieveAssetHistoryTask(AssetIdentifier assetId, boolean createResultSet, boolean sortAscendingByVersion)
	{
		super(assetId);
		this._createResultSet = createResultSet;
		this._sortAscendingByVersion = sortAscendingByVersion;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws
		BaseTeamsException
	{
		log.trace(">>executeTask()");

		// load assets, to check if the given assetId exsits, here is a case for
		// security compliant import runner,
		// when import the content version other than the newest one, it will
		// execute the given content values to the newest content version
		// hence, the given assetId is the original assetId
		// while retrieving by original assetId in the newer version will lead
		// to no matched records
		// the error hence cached in loadAssetsAndSetAssetIds as
		// RETRIEVAL_FAILED
		// by escaping the exception, we verify if the given assetId is an
		// original assetId in the newer version
		try
		{
			// A RETRIEVAL_FAILED error is tolerated so the id can still be looked up as an
			// original asset id below; any other error is rethrown.
			super.loadAssetsAndSetAssetIds(request, false, session);
		}
		catch(BaseTeamsException e)
		{
			log.debug("Retrieval with given asset id failed, check if the given asset id matcher any original id");
			if(!ErrorCode.ASSET.RETRIEVAL_FAILED.equals(e.getErrorCode()))
			{
				throw e;
			}
		}
		// The entry is null when loading failed as above, and the null checks below then fall back
		// to the requested id.
		AssetEntity assetEntity = super.getAssets()[0];
		if(log.isDebugEnabled())
		{
			log.debug("Processing history request for asset " + ((assetEntity != null) ? 
					assetEntity.getEntityId(): null) + ";createResultSet?" + this._createResultSet + ";sortAscending="
				+ this._sortAscendingByVersion + ";original asset id = " + ((assetEntity != null) ? 
						assetEntity.getAsset().getOriginalAssetId() : null));
		}
		// Versions are fetched by original asset id, so every version of the asset is returned,
		// not just the one requested.
		String queryName = _sortAscendingByVersion ? "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_ASC_QUERY"
			: "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_DESC_QUERY";
		AssetEntity[] assetVersions = AssetEntityStorageManager.getInstance().
			retrieveAssetsByExecutingNamedQuery(queryName, 
					new String[] {(assetEntity != null)
								  ? assetEntity.getAsset().getOriginalAssetId().asString() 
								  : super.getAssetIds()[0].asString()}, request.getStorageContext(), session);
		// validate loaded assets
		boolean foundOne = false;
		// A result with only null entries counts as nothing found and raises RETRIEVAL_FAILED.
		if(assetVersions != null)
		{
			for(int i = 0; i < assetVersions.length; i++)
			{
				if(assetVersions[i] != null)
				{
					foundOne = true;
					break;
				}
			}
		}

		if(!foundOne)
		{
			BaseTeamsException bte = new BaseTeamsException("ComponentMsg131126",
					"Unable to load assets");
			bte.setFailedUnitIdCol(getAssetIdList());
			bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
			throw bte;
		}

		if(log.isDebugEnabled())
		{
			log.debug("Retrieved versions: ");
			for(int i = 0; i < assetVersions.length; i++)
			{
				log.debug(assetVersions[i]);
			}
		}

		AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityArray(assetVersions);
		BulkAssetResult assetVersionResult = new BulkAssetResult();
		// Ids keep the order of the sort query chosen above.
		assetVersionResult.setListOfSuccessfulAssetId(Arrays.asList(ids));
		//
		// Create the result-set if requested.
		//
		if(_createResultSet)
		{
			log.debug("Creating result set from ids...");
			// The result set is made from the same ids, so it matches the listed history; a
			// failure to create it fails the whole task.
			CreateAssetIdResultSetTask task = new CreateAssetIdResultSetTask(ids);
			TaskResult createResult = task.execute(request, session);
			if(!createResult.isResultSuccessful())
			{
				throw new BaseTeamsException("message.error.default", "Unable to create result set.");
			}
			TeamsNumberIdentifier rsId = (TeamsNumberIdentifier)createResult.getResultObject();
			if(log.isDebugEnabled())
			{
				log.debug("Created result set with id " + rsId);
			}
			assetVersionResult.setResultObject(rsId);
		}

		TaskResult result = new TaskResult();
		result.setResultObject(assetVersionResult);
		log.trace("<<executeTask()");
		return result;
	}

}
