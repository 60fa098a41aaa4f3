package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.task.RunAssetSearchTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Primary retrieval task for loading assets-and-data based on one of several
 * different types of criteria specified using the
 * {@link RetrieveAssetsCriteria} class.
 * 
 */
public final class RetrieveAssetsAndDataFromCriteriaTask extends
		TeamsTask<Asset[]>
{
	private static final Log log = LogFactory
			.getLog(RetrieveAssetsAndDataFromCriteriaTask.class);
	private RetrieveAssetsCriteria _assetCriteria;
	private AssetDataLoadRequest _assetRetrievalRequest;
	private RetrieveAssetsAndDataFromCriteriaTaskDelegateInterface _retrieveAssetsAndDataFromCriteriaTaskDelegateInterface;

	/**
	 * Constructor.
	 * 
	 * @param assetCriteria
	 *            an asset-retrieval criteria object specifying how to obtain
	 *            the assets
	 * @param assetRetrievalRequest
	 *            a request specifying what asset-related data should be loaded
	 */
	public RetrieveAssetsAndDataFromCriteriaTask(RetrieveAssetsCriteria assetCriteria, 
			AssetDataLoadRequest assetRetrievalRequest)
	{
		_assetCriteria = assetCriteria;
		_assetRetrievalRequest = assetRetrievalRequest;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("assetCriteria", _assetCriteria);
		super.assertParameterNotNull("assetRetrievalRequest", _assetRetrievalRequest);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected TaskResult<Asset[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		if (log.isDebugEnabled())
		{
			log.debug("Loading asset ids with this criteria: " 
					+ _assetCriteria);
		}
		RetrieveAssetsAndDataTask retrieveTask = null;
		// Modes 0 to 3 select ids, explicit positions, a position range or a search; any other
		// value yields an empty array instead of an error.
		int mode = _assetCriteria.getCriteriaMode();
		switch(mode)
		{
		// List of asset ids.
		case 0:
			retrieveTask = new RetrieveAssetsAndDataTask(
					_assetCriteria.getAssetIds(), 
					_assetRetrievalRequest);
			break;
		// Positions within a result set.
		case 1:
			retrieveTask = new RetrieveAssetsAndDataTask(
					_assetCriteria.getResultSetId().getTeamsNumberId().intValue(), 
					_assetCriteria.getResultSetPositions(),
					_assetRetrievalRequest);
			break;
		// Start and end position within a result set.
		case 2:
			// The range case goes through the delegate so a different task factory can be set; it
			// is created lazily with the default.
			retrieveTask = getRetrieveAssetsAndDataFromCriteriaTaskDelegateInterface().getAssetAndDataTask(_assetCriteria.getResultSetId(), 
					_assetCriteria.getResultSetStartPosition(), 
					_assetCriteria.getResultSetEndPosition(),
					_assetRetrievalRequest);
			break;
		// Search.
		case 3:
			{
				// Run a search and get the hits.
				_assetCriteria.getSearch().setIsInternal(true);
				RunAssetSearchTask searchTask = new RunAssetSearchTask(
						_assetCriteria.getSearch(), 
						_assetCriteria.getSearchMaxHits(), false);
				TaskResult<SearchResultSummary> result = searchTask.execute(
						request, session);
				SearchResultSummary searchSummary = result
						.getResultObject();
				
				// Search positions are used as 1-based and inclusive: 25 hits load positions 1
				// through 25 of the search's result set.
				if (searchSummary.getHitCount() > 0)
				{
					retrieveTask =  new RetrieveAssetsAndDataTask(
							searchSummary.getId().getTeamsNumberId().intValue(),
							1, 
							(int)searchSummary.getHitCount(),
							_assetRetrievalRequest);
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.debug("Search returned no hits.");
					}
					retrieveTask = null;
				}
			}
			break;
		default:
			log.error("Unexpected criteria mode: " + mode);
			retrieveTask = null;
		}
		// Retrieve the assets.
		Asset assets[] = null;
		if (retrieveTask != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Retrieving assets and requested data...");
			}
			AssetEntity loadedEntities[] = retrieveTask.execute(
					request, session).getResultObject();
			assets = AssetEntityUtil.getAssetsFromEntities(loadedEntities);
		}
		else
		{
			// A missing task, from no hits or an unknown mode, still returns a non-null empty
			// array.
			assets = new Asset[0];
		}
		
		TaskResult<Asset[]> result = new TaskResult<Asset[]>();
		result.setResultObject(assets);
		
		log.trace("<<executeTask()");

		return result;
	
	}
	
	/**
	 * @return the _retrieveAssetsAndDataFromCriteriaTaskDelegateInterface
	 */
	private RetrieveAssetsAndDataFromCriteriaTaskDelegateInterface getRetrieveAssetsAndDataFromCriteriaTaskDelegateInterface()
	{
		// Lazy creation lets a delegate given through the setter replace the default before
		// execution.
		if (_retrieveAssetsAndDataFromCriteriaTaskDelegateInterface == null)
		{
			_retrieveAssetsAndDataFromCriteriaTaskDelegateInterface = new DefaultRetrieveAssetsAndDataFromCriteriaTaskDelegate();
		}
		return _retrieveAssetsAndDataFromCriteriaTaskDelegateInterface;
	}
	
	/**
	 * Sets the delegate used to load the assets and data.
	 * 
	 * @param retrieveAssetsAndDataFromCriteriaTaskDelegateInterface
	 */
	void setRetrieveAssetsAndDataFromCriteriaTaskDelegateInterface(
			RetrieveAssetsAndDataFromCriteriaTaskDelegateInterface retrieveAssetsAndDataFromCriteriaTaskDelegateInterface)
	{
		_retrieveAssetsAndDataFromCriteriaTaskDelegateInterface = retrieveAssetsAndDataFromCriteriaTaskDelegateInterface;
	}

	/**
	 * Default (and standard) implementation for loading the assets and data.
	 */
	private class DefaultRetrieveAssetsAndDataFromCriteriaTaskDelegate implements RetrieveAssetsAndDataFromCriteriaTaskDelegateInterface
	{

		public RetrieveAssetsAndDataTask getAssetAndDataTask(
				TeamsNumberIdentifier teamsNumberIdentifier, int startPosition,
				int endPosition, AssetDataLoadRequest assetDataLoadRequest)
		{
			return new RetrieveAssetsAndDataTask(teamsNumberIdentifier
					.getTeamsNumberId().intValue(), startPosition, endPosition,
					assetDataLoadRequest);
		}

	}
	
	/**
	 * Interface for retrieving assets and data.
	 */
	interface RetrieveAssetsAndDataFromCriteriaTaskDelegateInterface
	{
		/**
		 * Returns the RetrieveAssetAndDataTask for the parameters entered.
		 * 
		 * @param teamsNumberIdentifier
		 *            the resultSetID
		 * @param startPosition
		 *            the start position in the resultSet
		 * @param endPosition
		 *            the end position in the resultSet
		 * @param assetDataLoadRequest
		 *            the assetDataLoadRequest to retrieve requested assetsData
		 * @return an instance of RetrieveAssetAndDataTask
		 */
		RetrieveAssetsAndDataTask getAssetAndDataTask(
				TeamsNumberIdentifier teamsNumberIdentifier, int startPosition,
				int endPosition, AssetDataLoadRequest assetDataLoadRequest);

	}

}
