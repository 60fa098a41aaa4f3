/*
 * Returns one page of a container's children and, when a grouping attribute is given, attaches a
 * summary built from every child id of the requested type. executeTask first runs GetChildrenTask
 * for the page, then GetChildIdsTask for the full id list, and turns those ids into
 * AssetIdentifier values for AggregateAssetTask, which gets the same start index and count. Any of
 * the three sub-results that is not successful raises BaseTeamsException. Otherwise the page and
 * the optional summary are wrapped in an AssetList result.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AggregateAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetChildrenWithSummaryTask extends TeamsTask<AssetList>
{
    private static final Log log = LogFactory.getLog(GetChildrenWithSummaryTask.class);
    private TeamsIdentifier _parentId;
    /**
     * Start index and count are passed unchanged both to GetChildrenTask and to
     * AggregateAssetTask.
     */
    private int _startIndex;
    private int _count;
    private AssetDataLoadRequest _retrievalRequest;
    private ContainerConstants.ChildType _childType;
    private List<ContainerChildSortCriteria> _sortOrder;
    /**
     * When null, no aggregation runs and the returned AssetList carries only the page of assets.
     */
    private AssetConstants.GroupingAttribute groupBy;

    public GetChildrenWithSummaryTask(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest retrievalRequest, ContainerConstants.ChildType childType,
                                                                                                               List<ContainerChildSortCriteria> sortOrder, AssetConstants.GroupingAttribute groupBy)
    {
        this._parentId = parentId;
        this._startIndex = startIndex;
        this._count = count;
        this._retrievalRequest = retrievalRequest;
        this._childType = childType;
        this._sortOrder = sortOrder;
        this.groupBy = groupBy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only the parent id and child type are checked, so the retrieval request, sort order and
        // grouping attribute are not checked here.
        super.assertParameterNotNull("Parent container id ", _parentId);
        super.assertParameterNotNull("Child Type", _childType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult<AssetList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	log.debug(">>executeTask");
    	GetChildrenTask getChildrenTask = new GetChildrenTask(_parentId, _startIndex, _count, _retrievalRequest, _childType, _sortOrder);
        // The page is fetched through executeTask directly, while the id lookup below goes through
        // execute.
        TaskResult<List<? extends Asset>> result = getChildrenTask.executeTask(request, session);
        if (!result.isResultSuccessful())
        {
        	log.error("Not able to get the children assets");
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child assets");
        }
        // Unchecked cast of the page list, which is set on the result unchanged after any summary
        // is attached.
        List<Asset> childAssets = (List<Asset>) result.getResultObject();
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        // Passing -1 for both start and count requests every child id of the child type asked for
        // the page, in the page's order.
        GetChildIdsTask task = new GetChildIdsTask(_parentId, -1, -1, _childType, _sortOrder);
        TaskResult<NestedTreeUtils.UoiList> childIdsResult = task.execute(request, session);
        if(!childIdsResult.isResultSuccessful())
        {
        	log.error("Not able to get the children ids");
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get children ids");
        }
        
        // Each TeamsIdentifier is rebuilt as an AssetIdentifier from its string form, keeping the
        // order returned by the id lookup.
        for (TeamsIdentifier teamsId : childIdsResult.getResultObject())
        {
        	assetIds.add(new AssetIdentifier(teamsId.asString()));
		}
        
        AssetList assetList = new AssetList();
        if(groupBy != null)
        {
        	// The summary covers the whole id list, not just the page: with 150 children, start 20
        	// and count 10, the page holds at most 10 assets while AggregateAssetTask receives all
        	// 150 ids plus start 20 and count 10.
        	AggregateAssetTask assetSummaryTask = new AggregateAssetTask(assetIds,groupBy);
        	assetSummaryTask.setCount(_count);
        	assetSummaryTask.setStartIndex(_startIndex);
        	
        	TaskResult<CollectionSummary> assetListSummary = assetSummaryTask.executeTask(request, session); 
	        if(!assetListSummary.isResultSuccessful())
	        {
	        	log.error("Not able to aggregate assets");
	            // A failed aggregation reuses the message key of a failed child fetch, so callers
	            // cannot tell the two apart by key.
	            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
	                    "Unable to get child assets");
	        }
	        assetList.setAssetCollectionSummary(assetListSummary.getResultObject());
        }
        // Assets are set whether or not a summary was attached.
        assetList.setAssets(childAssets);
        TaskResult<AssetList> taskResult = new TaskResult<AssetList>();
        taskResult.setResultObject(assetList);
        log.debug(">>executeTask");
        return taskResult;
    }

}
