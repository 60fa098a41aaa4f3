/*
 * Fetches one page of locked asset entities for the session from the asset entity storage manager
 * and returns the Asset objects they wrap, in the same order, as a list. Page number and page size
 * are fixed at construction. Because they are primitive ints, unlike the boxed paging fields in
 * the deleted-assets task, they can never be null.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Retrieve all users assets to be unlocked
 *
 */
public final class RetrievePagedLockedAssetsTask extends TeamsTask<List<Asset>> {

	private final static Log log = LogFactory.getLog(RetrievePagedLockedAssetsTask.class);

	/**
	 * There is no range check, so zero or negative values reach the storage query unchanged.
	 */
	int pageNumber;
	int pageSize;
	
	
	public RetrievePagedLockedAssetsTask( int pageNumber, int pageSize) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<Asset>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrievePagedLockedAssetsTask : executeTask()");
		AssetEntity[] assets =  AssetEntityStorageManager.getInstance().retrieveLockedPagedAssets(session, pageNumber, pageSize, request.getStorageContext());
		           List<Asset> assetList = new ArrayList<Asset>();
		           // A null or empty page gives an empty list, never null, so the result can be
		           // iterated directly. A page of four entities yields a list of their four
		           // assets.
		           if(assets != null && assets.length > 0  )
		           {  
		        	    
				    	for(int i=0; i< assets.length; i++)
				    	{  
				            
				    		assetList.add(assets[i].getAsset());
				    	}
				    		
		           }
		// The page number in this debug line is the one requested at construction, not a value
		// read back from the query.
		log.debug("Number of eligible locked assets in page "+pageNumber+" are "+ assetList.size());
		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		result.setResultObject(assetList);
		log.trace("<<RetrievePagedLockedAssetsTask : executeTask()"); 

		return result;
	}

}
