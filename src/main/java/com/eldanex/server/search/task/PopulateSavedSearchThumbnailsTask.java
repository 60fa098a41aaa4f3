/*
 * Sets thumbnail content info on saved searches that already name a thumbnail asset, changing the
 * caller's Search objects in place rather than returning data. executeTask first groups the
 * searches by thumbnail asset id and fetches each distinct asset once through RetrieveAssetsTask.
 * It keeps only assets that carry a thumbnail content id and grant summary-view permission. It
 * then batch-loads those content records and hands each one to every search that uses that asset.
 * Each early exit returns an empty TaskResult, so callers see the effect only on the searches they
 * passed in.
 */
package com.eldanex.server.search.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopulateSavedSearchThumbnailsTask extends TeamsTask<Void> {

	   private static final Log log  = LogFactory.getLog(PopulateSavedSearchThumbnailsTask.class);

	   private Search[] _searches = null;
		
	    /**
	     * Wraps the single search in a one-element array so executeTask follows the same path for
	     * one search as for many.
	     */
	    public PopulateSavedSearchThumbnailsTask(Search search)
	    {	
	    	this._searches = new Search[1];
	    	this._searches[0] = search;
	    }
	    
		public PopulateSavedSearchThumbnailsTask(Search[] searches)
	    {	
	    	this._searches = searches;
	    }
	    
	    @Override
		protected TaskResult<Void> executeTask(TaskRequest request,
				SecuritySession session) throws BaseTeamsException {
	        log.trace(">>executeTask()");
	    	
	    	TaskResult<Void> taskResult = new TaskResult<Void>();
	        
	    	Map<AssetIdentifier, List<Search>> assetIdSearchMap = new HashMap<AssetIdentifier, List<Search>>();
	    	List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
	    	// Null searches and searches without a thumbnail asset are skipped, so they keep
	    	// whatever thumbnail info they already had.
	    	for (int i=0; i<this._searches.length;i++)
	    	{
	    		if (this._searches[i] == null || this._searches[i].getThumbnailAssetId() == null)
	    		{
	    			continue;
	    		}
	    		//group searches by asset id
	    		List<Search> currList = assetIdSearchMap.get(this._searches[i].getThumbnailAssetId());
	    		// The asset id goes into assetIdList only the first time it is seen, so the fetch
	    		// list holds no duplicates. For example, searches A and B on asset 7 and C on
	    		// asset 9 give the map {7: [A, B], 9: [C]} and the list [7, 9].
	    		if (currList == null)
	    		{
	    			currList = new ArrayList<Search>();
	    			assetIdList.add(this._searches[i].getThumbnailAssetId());
	    		}
	    		currList.add(this._searches[i]);
	    		// The put is needed for a newly created list; for an existing list it stores the
	    		// same reference again.
	    		assetIdSearchMap.put(this._searches[i].getThumbnailAssetId(), currList);
	    	}
	    	
	    	if (assetIdSearchMap.isEmpty()) {return taskResult;};
	    	
	    	// Runs the asset retrieval with the same request and session, so the lookup is made as
	    	// the calling user.
	    	TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(assetIdList).execute(request, session);
	    	AssetEntity[] assetEntities = result.getResultObject();
	    	
	    	if (assetEntities == null) { return taskResult;};
	    	
	    	Map<TeamsIdentifier, AssetEntity> thumbContentIdAssetEntityMap = new HashMap<TeamsIdentifier, AssetEntity>();
	    	
	        for (AssetEntity selectedEntity : assetEntities)
	        {
	        	if (selectedEntity == null || selectedEntity.getThumbnailContentId() == null)
	    		{
	    			continue;
	    		}
		        // Assets whose descriptor lacks the summary-view permission are left out, so
		        // searches that point at them get no thumbnail info.
		        AccessControlDescriptor acd = selectedEntity.getAsset().getAccessControlDescriptor();
		        if (acd.hasPermission("text.securityPolicy.permission.SummaryViewPermission"))
		        {
		        	//data grouped by content id
		        	thumbContentIdAssetEntityMap.put(selectedEntity.getThumbnailContentId(), selectedEntity);
		        }
	        }
	        
	        if (thumbContentIdAssetEntityMap.isEmpty()) { return taskResult; };
	        
	        //
	        //create content ids array for search
	        //
	        TeamsIdentifier[] contentIds = new TeamsIdentifier[thumbContentIdAssetEntityMap.size()];
	        // The array is sized to the map, so toArray fills it in place and the call's return
	        // value is not needed.
	        thumbContentIdAssetEntityMap.keySet().toArray(contentIds);
	        
	        // One storage call loads all thumbnail content records. Ids with no stored record are
	        // absent from the returned map, which the null check below handles.
	        Map<TeamsIdentifier, ContentInfoEntity> contentIdEntityMap = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());
	        
	        for (Map.Entry<TeamsIdentifier, AssetEntity> entry : thumbContentIdAssetEntityMap.entrySet()) {
	        	ContentInfoEntity thumbnailContentInfoEntity = contentIdEntityMap.get(entry.getKey());
	        	if(thumbnailContentInfoEntity != null && thumbnailContentInfoEntity.getContentInfo() != null){
	        		ContentInfo thumbnailContentInfo = thumbnailContentInfoEntity.getContentInfo();
	        		//get the searches associated to the asset
	        		AssetEntity assetEntity = entry.getValue();
	        		// Looks up the searches by the asset id carried on the retrieved entity, which
	        		// must match the key used when grouping the searches.
	        		List<Search> searchList = assetIdSearchMap.get(assetEntity.getAsset().getAssetId());
	        		
	        		for (Search search : searchList) {
	        			search.setThumbnailInfo(thumbnailContentInfo);
	        		}
	        	}	        	
	        }
	        
	        return taskResult;
			
		}
	    
	    @Override
		protected void validateRequestAndParameters(TaskRequest request,
				SecuritySession session) throws BaseTeamsException {
			// Only the array itself must be non-null; null elements are tolerated because
			// executeTask skips them.
			assertParameterNotNull("searches", _searches);
		}

}
