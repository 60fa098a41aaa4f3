package com.eldanex.server.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputeAllAssetChecksumAndStoreTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(ComputeAllAssetChecksumAndStoreTask.class);
	
	/**
	 * The value -1 is only an initial value; the constructor always overwrites it, and validation
	 * rejects anything not greater than zero.
	 */
	private int pageSize = -1;


	/**
	 * @param batchSize
	 */
	public ComputeAllAssetChecksumAndStoreTask(int batchSize) {
		pageSize = batchSize;
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		assertParameter("Batch Size", (pageSize > 0), "Batch size must be greater than zero.");
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{	
		log.debug(">>>ExecuteTask");
		
		boolean done = false;
		StorageContext storageContext = request.getStorageContext();
		int startCount = -1;
		int endCount = -1;
		
		//There is a good possible case that there are assets that can not successfully be processed
		while(!done)
		{
			//Get the count of assets to be updated
			startCount = AssetEntityStorageManager.getInstance().retrieveAssetIdsWithoutChecksumCount(storageContext, session);
			 
			if(log.isInfoEnabled())
			 {
				 log.info("Start Count of assets to process: " + startCount);
			 }
			
			//get a batch
			AssetIdentifier[]  assetIds = AssetEntityStorageManager.getInstance().retrieveAssetIdsWithoutChecksum(pageSize, storageContext , session);
			
			if(log.isDebugEnabled())
			{
				logAssetIds(assetIds);
			}
			
			if(assetIds != null && assetIds.length > 0)
			{
				// With no ids returned the batch is skipped, but the loop still ends only through
				// the count check below.
				computeChecksumOnAssetIdBatch(assetIds, request, session);
			}
			
			//Get the count of assets to be updated
			endCount = AssetEntityStorageManager.getInstance().retrieveAssetIdsWithoutChecksumCount(storageContext, session);
			if(log.isInfoEnabled())
			{
				log.info("End Count of assets to process: " + endCount);
			}
			
			
			// The loop ends when nothing remains or when a pass made no change to the count. For
			// example, 120 falling to 20 repeats, while 20 staying at 20 stops, which keeps
			// unprocessable assets from looping forever.
			if((endCount != 0) && (startCount != endCount))
			{
				//we made some headway, go back and do some more
			}
			else
			{
				done = true;	
			}
		}
		
		if (endCount > 0)
		{
			// A fresh query after the loop lists at most pageSize of the remaining ids, so the
			// warning may be partial.
			AssetIdentifier[]  assetIds = AssetEntityStorageManager.getInstance().retrieveAssetIdsWithoutChecksum(pageSize, storageContext , session);
			
			if(assetIds != null && assetIds.length > 0)
			{
				StringBuilder builder = new StringBuilder("Compute checksum was unable to process these assets (count limited to pagesize) [");
				
			    // list the asset ids that could not be processed
				for (int i=0; i < assetIds.length; i++)
				{
					 if(i > 0)
						{
						 builder.append(", ");
						}
					
					 AssetIdentifier assetId = assetIds[i];
					 builder.append(assetId);
				}
				
				builder.append("].");
				
				log.warn(builder.toString());
			}
		}
		
		log.debug("<<<ExecuteTask");
		
		return new TaskResult();
		
	}

	/**
	 * @param assetIds
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	private void computeChecksumOnAssetIdBatch(AssetIdentifier[] assetIds, TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>>ComputeChecksumOnAssetIdBatch.");
		
		TeamsTask task = new ComputeAssetChecksumAndStoreTask(assetIds);
		// The batch runs as its own request that shares only the storage context with the outer
		// request.
		TaskRequest doRequest = new TaskRequest(request.getStorageContext());
		TaskResult result = task.execute(doRequest, session);
		// The result object is assumed to be a HashMap; any other type throws ClassCastException.
		HashMap resultMap = (HashMap)result.getResultObject();
		
		if (resultMap != null)
		{
			// The checksum log is written only when the batch task returns a map.
			AssetEntityStorageManager.getInstance().updateChecksumLog(resultMap, request.getStorageContext(), session);
		}
			
		log.debug("<<<ComputeChecksumOnAssetIdBatch.");
	}

	/**
	 * @param assetIds
	 */
	private void logAssetIds(AssetIdentifier[] assetIds) 
	{
		if(assetIds == null)
		{
			log.debug("Asset Id List is null.");
			return;
		}
		
		if(assetIds != null && assetIds.length == 0)
		{
			log.debug("Asset Id List has zero length.");
			return;
		}
		
		//build a meaningful debug message
		StringBuilder builder = new StringBuilder("AssetIds: ");
		for (int i=0; i < assetIds.length; i++)
		{
			//get the asset id
			AssetIdentifier assetId = assetIds[i];
			
			//write a comma before all but the first
			if(i > 0)
			{
				builder.append(", ");
			}
			
			//append the id
			builder.append(assetId.asString());
		}
		
		log.debug(builder.toString());
		
	}

}
