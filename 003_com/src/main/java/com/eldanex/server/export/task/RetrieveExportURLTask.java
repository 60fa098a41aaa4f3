/*
 * Resolves an export URL ID to the Teams IDs of the assets behind it. The asset IDs stored for the
 * URL are passed through AssetEntityStorageManager.retrieveAssetIdsWithFilter for the session. The
 * Teams ID of each remaining asset is then wrapped in a TeamsIdentifier. A null URL ID is rejected
 * during validation, and a URL with no stored assets raises an exception instead of returning an
 * empty list.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportURLStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveExportURLTask extends BaseExportListTask{
	
	private static final Log log = LogFactory.getLog(RetrieveExportURLTask.class);
	
	private	String urlId = null;
		
	
	public RetrieveExportURLTask(String urlId)
	{
		super();
		this.urlId = urlId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{    
		log.trace(">>>ValidateRequestAndParameters");
		
		// Only null is rejected here; an empty string passes validation.
		if(urlId == null)
			throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "Export URL id cannot be null.");

		log.trace("<<<ValidateRequestAndParameters");
	}
		
	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>Execute");
		
		AssetIdentifier[] assetIdsArray = null;
		
		List<TeamsIdentifier> teamsIdList = new ArrayList<TeamsIdentifier>();
		
		ExportURLStorageManager elStoreMgr = ExportURLStorageManager.getInstance();
		StorageContext context = request.getStorageContext();
		assetIdsArray = elStoreMgr.retrieveAssetsForExportURLId(urlId, context, session);
		
		// An empty list can still be returned when the URL has assets but the filter removes all
		// of them; only a URL with no stored assets reaches the exception below.
		if(assetIdsArray != null && assetIdsArray.length >=1 )
		{
			
			AssetEntityStorageManager assetStoreMgr = AssetEntityStorageManager.getInstance();			
			
			AssetIdentifier[] filteredAssetIdssArray = assetStoreMgr.retrieveAssetIdsWithFilter(context, assetIdsArray, session);
			
			TeamsIdentifier teamsIdentifier = null;
			
			for(int i=0; i< filteredAssetIdssArray.length; i++)
			{
				// The result keeps the order of the filtered array.
				teamsIdentifier = new TeamsIdentifier(filteredAssetIdssArray[i].getTeamsId());
				teamsIdList.add(teamsIdentifier);
			}
			
			TaskResult<List<TeamsIdentifier>> taskResult = new TaskResult<List<TeamsIdentifier>>();
			taskResult.setResultObject(teamsIdList);
			
			log.trace("<<<Execute");
			return taskResult;
		}
		else{
			throw new BaseTeamsException("message.error.export.url-no-assets", "The URL does not have any asset(s) associated.");
		}
		
	}
	
	
	
	
		
}
