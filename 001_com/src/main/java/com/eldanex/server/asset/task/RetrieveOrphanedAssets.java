package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.OrphanAssetSortCriteria;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to retrieve orphaned Assets(with Datas) by passing StartIndex and count.
 * startIndex and count are page specific parameters which are useful in case of large number of orphaned assets.
 * <p/>
 * This task uses RetrieveOrphanedAssetIdsTask and RetrieveAssetsAndDataTask for getting the Asset and Data.
 * <p/>
 */
public class RetrieveOrphanedAssets extends TeamsTask<List<Asset>> {

   
    /** The logger */
    private static final Log log = LogFactory.getLog(RetrieveOrphanedAssets.class);

    private int _startIndex;
    private int _count;
    private AssetDataLoadRequest _retrievalRequest;
    private List<OrphanAssetSortCriteria> _sortOrder;
    private AssetFilterRequest _filterRequest;

    /**
     * Constructor that takes the paging specific paremters, and data
     * request criteria
     * 
     * @param startIndex 
     * @param count 
     * @param retrievalRequest - data request criteria.
     * @param sortOrder - sort order of the orphaned assets.
     */
    public RetrieveOrphanedAssets( int startIndex, int count, AssetDataLoadRequest retrievalRequest, List<OrphanAssetSortCriteria> sortOrder) {
        _startIndex = startIndex;
        _count = count;
        _retrievalRequest = retrievalRequest;
        _sortOrder = sortOrder;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
	}

	@SuppressWarnings("unchecked")
    protected TaskResult<List<com.eldanex.asset.Asset>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>RetrieveOrphanedAssets()");
		
		TaskResult<List<com.eldanex.asset.Asset>> result = new TaskResult<List<com.eldanex.asset.Asset>>();
		
		RetrieveOrphanedAssetIdsTask idsTask = new RetrieveOrphanedAssetIdsTask(_startIndex, _count, _sortOrder);
        // The date filter is never set here, so orphaned ids come back without date filtering.
        idsTask.setAssetFilterRequest(_filterRequest);		// retrieve orphaned Assets ids
		// Runs executeTask directly rather than execute, so the ids task's own request and
		// parameter checks are not run here.
		NestedTreeUtils.UoiList childAssetIds = (NestedTreeUtils.UoiList) idsTask.executeTask(request, session).getResultObject();
		
		List<com.eldanex.asset.Asset> assetList = null;
		// With no orphaned ids the data retrieval is skipped and an empty list is returned.
		if (childAssetIds.isEmpty()){
			assetList = new ArrayList<com.eldanex.asset.Asset>();
		} else {
	        RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(AssetUtil.buildAssetIdArray(childAssetIds), _retrievalRequest);
	        AssetEntity[] entities = (AssetEntity[]) retrieveDataTask.execute(request, session).getResultObject();
	        Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
	        List<Asset> children = Arrays.asList(assets);
	        //Get child assets in the same order asids were sorted
	        assetList = new ArrayList<com.eldanex.asset.Asset>(assets.length);
	        // The nested scan costs about ids × assets comparisons, which stays small for one
	        // page.
	        for(TeamsIdentifier childId : childAssetIds) {
	        	for (com.eldanex.asset.Asset asset : children) {
	    			// A null id in the list would throw here; null assets are skipped, and ids
	    			// with no matching asset are left out, so the result may be shorter than the
	    			// id list.
	    			if (asset != null && asset.getAssetId().getTeamsId().equals(childId.getTeamsId())) {
	    				assetList.add(asset);
	    				break;
	    			}
	    		}
	        }
		}
		result.setResultObject(assetList);
		log.trace("<<RetrieveOrphanedAssets()");
		return result;
	}
	
	public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
        _filterRequest = filterRequest;
    }

}
