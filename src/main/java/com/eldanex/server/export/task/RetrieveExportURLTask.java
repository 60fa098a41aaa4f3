/*
 * Resolves an export URL id to the Teams identifiers of its assets. The stored asset ids for the
 * URL may first be cut down to one page. They are then passed through the asset storage manager's
 * filter and turned one by one into TeamsIdentifier objects. If the URL yields no ids, or the page
 * comes out empty, the task throws instead of returning an empty list.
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
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveExportURLTask extends BaseExportListTask
{
	private static final Log log = LogFactory.getLog(RetrieveExportURLTask.class);
	private String urlId = null;
	/**
	 * With the one-argument constructor, startIndex and count stay 0. A count of 0 turns paging
	 * off, so every stored id is used.
	 */
	private int startIndex;
	private int count;

	public RetrieveExportURLTask(String urlId)
	{
		this.urlId = urlId;
	}
	public RetrieveExportURLTask(String urlId, int startIndex, int count)
	{
		this.urlId = urlId;
		this.startIndex = startIndex;
		this.count = count;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession currentSession) throws BaseTeamsException
	{
		log.trace(">>>ValidateRequestAndParameters");
		
		if(this.urlId == null)
		{
			throw new BaseTeamsException("message.error.exportlist.invalid.parameter",
										 "Export URL id cannot be null.");
		}
		
		log.trace("<<<ValidateRequestAndParameters");

	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>Execute");
		
		AssetIdentifier[] assetIdsArray = null;
		List<TeamsIdentifier> teamsIdList = new ArrayList<TeamsIdentifier>();
			
		ExportURLStorageManager elStoreMgr = ExportURLStorageManager.getInstance();
		
		StorageContext context = request.getStorageContext();
	
		assetIdsArray = elStoreMgr.retrieveAssetsForExportURLId(urlId, context, session);
		// Both bounds are clamped to the array length. With 10 ids, startIndex 8 and count 5 give
		// copyOfRange(8, 10), which is two ids. A startIndex of 12 gives copyOfRange(10, 10), an
		// empty array, which then hits the no-assets exception below.
		if (assetIdsArray != null && count > 0)
			assetIdsArray = Arrays.copyOfRange(assetIdsArray, Math.min(startIndex, assetIdsArray.length), Math.min(startIndex + count, assetIdsArray.length));
		
		if (assetIdsArray != null && assetIdsArray.length >= 1)
		{

			AssetEntityStorageManager assetStoreMgr = AssetEntityStorageManager.getInstance();
			AssetIdentifier[] filteredAssetIdssArray = assetStoreMgr.retrieveAssetIdsWithFilter(context, assetIdsArray, session);	
			TeamsIdentifier teamsIdentifier = null;
			// The loop walks the filtered array, not the page, so the size of the result follows
			// what the filter keeps.
			for (int i = 0; i < filteredAssetIdssArray.length; i++)
			{
				teamsIdentifier = new TeamsIdentifier(filteredAssetIdssArray[i].getTeamsId());
				teamsIdList.add(teamsIdentifier);
			}
			TaskResult<List<TeamsIdentifier>> taskResult = new TaskResult<List<TeamsIdentifier>>();
			taskResult.setResultObject(teamsIdList);
			log.trace("<<<Execute");
			
			return taskResult;
		}
		else
		{
			throw new BaseTeamsException("message.error.export.url-no-assets",
										 "The URL does not have any asset(s) associated.");
		}
	}
}
