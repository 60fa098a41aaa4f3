/*
 * Checks a list of asset ids before lightbox use. It loads the matching assets through a retrieval
 * task run under the caller's request and session, then records an error for each id whose asset
 * is absent, is a container, or has content state DELETED. The result holds only problems, so an
 * empty result means every asset passed.
 */
package com.eldanex.server.lightbox.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LightboxHelper
{
	private LightboxHelper()
	{
	}
	
	private static final Log log = LogFactory.getLog(LightboxHelper.class);
	/**
	* Retrieves the assets referenced in the assetIds and reports those that
	* are missing, containers or deleted.
	*/
	public static LightboxOperationResult validateAssetList(TaskRequest request, List<AssetIdentifier> assetIds,SecuritySession session) 
	throws BaseTeamsException
	{
		LightboxOperationResult lboxResult = new LightboxOperationResult();
		// A null list returns an empty result without running the task.
		if(assetIds == null)
		{
			return lboxResult;
		}
		log.debug("Loading assets...");
		RetrieveAssetsTask task 			= new RetrieveAssetsTask(assetIds);
		TaskResult<AssetEntity[]> result 	= task.execute(request, session);		
		AssetEntity[] assetEntityList 		= result.getResultObject();
		log.debug("Assets loaded....");		
		for(int i = 0; i < assetEntityList.length;i++)
		{
			AssetEntity elem = assetEntityList[i];
			// A null slot has no entity to ask for its id, so the id is taken by position; this
			// assumes the task returns one slot per requested id, in request order.
			if(elem == null)
			{
				lboxResult.appendError(assetIds.get(i), LightboxConstants.ERROR.ASSET_NOT_FOUND);
			}
			else if(UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(elem.getDataType()))
			{
				lboxResult.appendError((AssetIdentifier)elem.getEntityId(), LightboxConstants.ERROR.CONTAINER_TYPE_NOT_ALLOWED);
			}			
			else if(elem.getContentState().equals("DELETED"))
			{
				lboxResult.appendError((AssetIdentifier)elem.getEntityId(), LightboxConstants.ERROR.DELETED_ASSET);
			}
			
		}
		
		return lboxResult;
	}
}
