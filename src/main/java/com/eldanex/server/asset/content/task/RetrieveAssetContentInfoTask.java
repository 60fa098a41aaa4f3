/*
 * Loads the requested assets, then fetches in a single storage call every content info entity
 * assigned to them, keyed by asset id. It then sorts each asset's entities by content kind into
 * one AssetContentInfo: MASTER becomes the master content, SUPPORTING entries are gathered into an
 * array, and any other kind is skipped. The resulting AssetIdMap is returned as the task result
 * object. The data request's load-storage-attributes flag is the only part of it this task reads.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves ContentInfo associated to assets, returned as AssetContentInfos in
 * a map.
 */

public final class RetrieveAssetContentInfoTask extends AssetTask {
	private static final Log log = LogFactory.getLog(RetrieveAssetContentInfoTask.class);

	private ContentDataRequest _dataRequest = null;

	public RetrieveAssetContentInfoTask(AssetIdentifier id) {
		super(id);
	}

	public RetrieveAssetContentInfoTask(AssetIdentifier[] ids) {
		super(ids);
	}
	
	public RetrieveAssetContentInfoTask(AssetEntity[] assets) {
		super(assets);
	}

	public RetrieveAssetContentInfoTask(AssetEntity[] assets, ContentDataRequest dataRequest) {
		super(assets);
		_dataRequest = dataRequest;
	}

	/**
	 * Retrieves content infos for assets based on the specified task request
	 * criteria.
	 * 
	 * @param request
	 *            task request defining criteria
	 * @param session
	 *            security session of the invoker
	 * @return TaskResult with resultObject containing an AssetIdMap with
	 *         AssetContentInfos as associated objects.
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		// load assets and set up asset ids
		super.loadAssetsAndSetAssetIds(request, true, session);
		
		// A default request is made here, before the storage call, because getDataRequest() is
		// dereferenced just below. Once made, it stays on the task and is returned by later
		// getDataRequest() calls.
		if (_dataRequest == null)
			_dataRequest = new ContentDataRequest();

		// retrieve all content info associated to assets.
		TeamsIdMap<Collection<TeamsEntity>> idToContentInfoEntityMap =
		    ContentInfoEntityStorageManager.getInstance().retrieveContentInfoAssignedToEntities(
		            super.getAssetIds(),
		            getDataRequest().isLoadStorageAttributes(),
	                request.getStorageContext());

		AssetIdMap map = buildAssetContentInfoMap(idToContentInfoEntityMap);

		TaskResult result = new TaskResult<>();
		result.setResultObject(map);

		log.trace("<<executeTask()");
		return result;
	}

	private AssetIdMap buildAssetContentInfoMap(TeamsIdMap<Collection<TeamsEntity>> idToContentInfoEntityMap) {
		log.trace(">>buildAssetContentInfoMap()");

		// Sized from the number of asset ids in the storage result, since each of them gets
		// exactly one entry.
		AssetIdMap map = new AssetIdMap(idToContentInfoEntityMap.size());

		// The debug flag is read once, so the per-entry message concatenation below is skipped
		// when debug logging is off.
		boolean debug = log.isDebugEnabled();

		//for each entity, build an AssetContentInfo
		for (Iterator ids = idToContentInfoEntityMap.getTeamsIdSet().iterator(); ids.hasNext();) {
			TeamsIdentifier teamsId = (TeamsIdentifier) ids.next();
			// The asset identifier is built from the same id string. It serves both as the result
			// key and as the lookup key for this asset's content list.
			AssetIdentifier assetId = new AssetIdentifier(teamsId.asString());
			AssetContentInfo assetContentInfo = new AssetContentInfo();
			// The entry is added before the content is sorted. An asset with no MASTER or
			// SUPPORTING content still maps to an empty AssetContentInfo.
			map.putAssetIdAndAssociatedObject(assetId, assetContentInfo);
			List contentInfoList = (List) idToContentInfoEntityMap.getAssociatedObjectForTeamsId(assetId);
			ArrayList suppList = null;
			
			//loop thru each contentinfo
			for (Iterator iter = contentInfoList.iterator(); iter.hasNext();) {
				ContentInfoEntity contentInfoEntity = (ContentInfoEntity) iter.next();
				ContentInfo contentInfo = contentInfoEntity.getContentInfo();
				
				if(contentInfo.getContentKind().equals("MASTER"))
				{
					// If several MASTER entries exist, each one overwrites the previous, so the
					// last one in list order is kept.
					assetContentInfo.setMasterContent(contentInfo);
					log.debug("Master content set");
				}
				else if(contentInfo.getContentKind().equals("SUPPORTING"))
				{
					// The supporting list is created only on the first SUPPORTING entry. Its
					// capacity is set to the full list size, so it never has to grow.
					if(suppList == null)
						suppList = new ArrayList(contentInfoList.size());
					
					suppList.add(contentInfo);
				}
				else
				{
					if(debug) log.debug("Ignoring content info with id " + contentInfo.getId());
				}
			}//end for
			
			// When no SUPPORTING entry was found, setSupportingContent is not called, and the
			// AssetContentInfo keeps whatever supporting value it was created with.
			if(suppList != null)
			{
				assetContentInfo.setSupportingContent((ContentInfo[])suppList.toArray(new ContentInfo[suppList.size()]));
				log.debug("Set supporting content.");
			}
			if (debug)
				log.debug("Built AssetContentInfo " + assetContentInfo + " for asset " + assetId);
		}// for each asset

		log.trace("<<buildAssetContentInfoMap()");
		return map;
	}

	/**
	 * @return Returns the dataRequest.
	 */
	public ContentDataRequest getDataRequest() {
		return _dataRequest;
	}

	/**
	 * @param dataRequest The dataRequest to set.
	 */
	public void setDataRequest(ContentDataRequest dataRequest) {
		this._dataRequest = dataRequest;
	}
}
