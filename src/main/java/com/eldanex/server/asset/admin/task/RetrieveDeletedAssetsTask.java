/*
 * Retrieves deleted asset entities for the session from the asset entity storage manager. For
 * users who are not system administrators, it keeps only the entities whose access control
 * descriptor grants the delete asset permission. Administrators receive the manager's array
 * unchanged, and the filtered array replaces the original before it is stored in the task result.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveDeletedAssetsTask extends TeamsTask<AssetEntity[]>
{
	private final static Log log = LogFactory.getLog(RetrieveDeletedAssetsTask.class);
	
	@Override
	protected TaskResult<AssetEntity[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		AssetEntity[] assets = AssetEntityStorageManager.getInstance().retrieveDeletedAssets(session, request.getStorageContext());

		TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
		// Non-administrators only get the assets they are allowed to delete
		if ( ! session.isSystemAdministrator())
		{  
			log.debug("Filtering out assets without delete_asset permission");
		    // A null or empty array skips filtering and is returned as is, so a non-administrator
		    // can still receive null.
		    if(assets != null && assets.length > 0  )
		    {  
		    	// Sized to the full array as an upper bound. If 5 assets are returned and 2 carry
		    	// the permission, the list holds 2 and the new array has length 2.
		    	ArrayList assetList = new ArrayList(assets.length); 
		    	for(int i=0; i< assets.length; i++)
		    	{  
		            
		    		// The permission is checked by its string key on each asset's descriptor, and
		    		// an asset without it is simply dropped.
		    		if ( assets[i].getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.DeleteAssetPermission"))
		    		{  
		    			assetList.add(assets[i]);
		    		}
		    	
		    	}
		    	
		    	assets = (AssetEntity[])assetList.toArray(new AssetEntity[assetList.size()]);
		    }
		 }
		

		result.setResultObject(assets);

		log.trace("<<executeTask()");

		return result;
	}

	/**
	 * Empty because this task takes no parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		

	}

}
