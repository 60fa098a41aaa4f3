/*
 * Finds assets whose stored MD5 matches any of the given values by running a named storage query.
 * It then loads the requested related data for them with RetrieveAssetsAndDataTask. Validation
 * requires a non-empty MD5 array and a data request. On normal return the result holds an array:
 * empty when the query finds nothing or the data load is reported unsuccessful, otherwise one
 * Asset per loaded entity. When the data load fails, the data task's own result, with its details,
 * is returned in place of a fresh one.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieving assets based on MD5 values.
 *
 */
public final class RetrieveAssetsByMD5Task extends TeamsTask<Asset[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAssetsByMD5Task.class);
	/**
	 * Each value goes as is into the query's parameter list; no format check is made here.
	 */
	private String[] _md5Values;
	private AssetDataLoadRequest _dataRequest;

	/**
	 * Constructor.
	 * 
	 * @param md5Values an array of MD5 strings
	 * @param dataRequest a request object indicating what asset-related objects should be loaded
	 */
	public RetrieveAssetsByMD5Task(String[] md5Values, AssetDataLoadRequest dataRequest)
	{
		_md5Values = md5Values;
		_dataRequest = dataRequest;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// Rejects both a null array and a zero-length one.
		super.assertParameter("md5Values", _md5Values != null && _md5Values.length > 0, 
				"md5Values parameter cannot be null or empty");
		super.assertParameterNotNull("dataRequest", _dataRequest);
	}

	@Override
	protected TaskResult<Asset[]> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		if (log.isDebugEnabled())
		{
			log.debug("Retrieving assets...");
		}
		
		List<String> md5List = Arrays.asList(_md5Values);
		// The MD5 list is bound as the query's parameter values; the third argument is passed as
		// null.
		AssetEntity assetEntities[] = AssetEntityStorageManager.getInstance().retrieveAssetsByExecutingNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_MD5", 
																				  md5List, 
																				  null,
																				  request.getStorageContext(),
																				  session);
		TaskResult<Asset[]> result = new TaskResult<Asset[]>();
		Asset assets[];
		if ( assetEntities != null && assetEntities.length > 0 )
		{
			if (log.isDebugEnabled())
			{
				log.debug("Loading asset data...");
			}
			// The entities found by the query are handed over so that their requested data can be
			// loaded.
			TaskResult retrieveResult = new RetrieveAssetsAndDataTask(assetEntities, _dataRequest).execute(request, session);
			if (retrieveResult.isResultSuccessful())
			{
				assetEntities = (AssetEntity[])retrieveResult.getResultObject();
				// A successful result with no array is treated as an internal error, not as an
				// empty match.
				if (assetEntities == null)
				{
					log.warn("No assets returned");
					throw new BaseTeamsException("message.error.common.internal-processing-error",
							"Unable to load assets");
				}
				boolean debug = log.isDebugEnabled();
				assets = new Asset[assetEntities.length];
				// Each entity maps to its Asset at the same index; for example, three entities
				// give a three-element array in the same order.
				for (int i = 0; i < assets.length; i++)
				{
					assets[i] = assetEntities[i].getAsset();
					if (debug)
					{
						log.debug("Retrieved asset " + assets[i].getAssetId());
					}
				}
			}
			else
			{
				log.warn("Unable to retrieve asset data");
				// Returning the data task's result keeps its failure details for the caller; its
				// object is then overwritten with the empty Asset array below.
				result = retrieveResult;
				assets = new Asset[0];
			}
		}
		else
		{
			// Finding no match is not an error: an empty array is returned in a fresh result.
			assets = new Asset[0];
		}
		result.setResultObject(assets);
		
		log.trace("<<executeTask()");
		
		return result;
	}
}
