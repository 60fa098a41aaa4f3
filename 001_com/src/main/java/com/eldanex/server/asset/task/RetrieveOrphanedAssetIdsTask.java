/*
 * Looks up one page of orphaned asset ids from AssetEntityStorageManager and returns them as a
 * NestedTreeUtils.UoiList. The caller gives the start index, count and sort criteria, and may set
 * a filter request and a date filter before execution; these are passed through unchanged. When no
 * sort criteria are given, a single ascending-by-name criterion is used. RetrieveOrphanedAssets
 * runs this task and then loads the assets for the returned ids.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.OrphanAssetSortCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the ids of the orphaned assets
 */
public  final class RetrieveOrphanedAssetIdsTask extends TeamsTask<List<Asset>> {
    /** The logger */
    private static final Log log = LogFactory.getLog(RetrieveOrphanedAssetIdsTask.class);
    private int _startIndex;
    private int _count;
    private List<OrphanAssetSortCriteria> _sortOrder;
    /**
     * Stays null unless setDateFilter is called before execution.
     */
    private Date dateFilter;
    private AssetFilterRequest _filterRequest;

    public RetrieveOrphanedAssetIdsTask(int startIndex, int count, List<OrphanAssetSortCriteria> sortOrder) {
        _startIndex = startIndex;
        _count = count;
        _sortOrder = sortOrder;
    }

    /**
     * The result object is a UoiList of ids, not assets; RetrieveOrphanedAssets casts it and loads
     * the assets itself.
     */
    @SuppressWarnings("unchecked")
    protected TaskResult<NestedTreeUtils.UoiList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>RetrieveOrphanedAssetsTask()");
        TaskResult<NestedTreeUtils.UoiList> resultIds = new TaskResult<NestedTreeUtils.UoiList>();
        NestedTreeUtils.UoiList childIds;
        log.debug("........Getting orphaned Child Ids for  _startIndex " + _startIndex + " _count" + _count );

        // default to ascending order by name when no sort order is given
        if(_sortOrder == null || _sortOrder.size() == 0 ) {
            // Replacing the field means a reused task keeps this default on later runs.
            _sortOrder = new ArrayList<OrphanAssetSortCriteria>();
            OrphanAssetSortCriteria defSortOrder = new OrphanAssetSortCriteria();
            defSortOrder.setSortOrder(AssetConstants.OrphanAssetSortOrder.ASCENDING);
            defSortOrder.setSortField(AssetConstants.OrphanAssetSortField.NAME);
            _sortOrder.add(defSortOrder);
        }
        Map<TeamsIdentifier, String> map = AssetEntityStorageManager.getInstance().getOrphanedAssetIds(_startIndex,
                _count, _filterRequest, _sortOrder, request.getStorageContext(), session, dateFilter);
        // A null map from storage yields an empty list, which RetrieveOrphanedAssets checks with
        // isEmpty.
        if (map == null){
            childIds = new NestedTreeUtils.UoiList();
        } else {
            childIds = new NestedTreeUtils.UoiList( new NestedTreeUtils.UoiList(map.size()) , map);
            for (TeamsIdentifier originalId : map.keySet()) {
                // Each map value is a string id wrapped in a new TeamsIdentifier; a null value is
                // kept as a null entry rather than skipped.
                String id = map.get(originalId);
                childIds.add((id == null)? null : new TeamsIdentifier(id));
            }
        }
        resultIds.setResultObject(childIds);
        log.trace("<<RetrieveOrphanedAssetsTask()");
        return resultIds;
    }

	/**
	 * Performs no checks, so paging values and filters reach the storage manager unchanged.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
	
	public void setDateFilter(Date dateFilter) {
		this.dateFilter = dateFilter;
	}

    public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
        _filterRequest = filterRequest;
    }
}
