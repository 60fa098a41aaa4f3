/*
 * Loads one page of a parent container's children as assets, in the order the child ids were
 * selected. The flow has two steps. GetChildIdsTask picks the page of child ids, using the parent,
 * start index, count, child type, sort order and optional filter. RetrieveAssetsAndDataTask then
 * loads those assets with the caller's data-load request, and the loaded assets are reordered to
 * match the id list. When only containers are requested for the first page of the public or user
 * root, the matching orphans root container is appended to the page.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.util.ContainerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetChildrenTask extends TeamsTask<List<? extends Asset>>
{
    private final static Log log = LogFactory.getLog(GetChildrenTask.class);

    private TeamsIdentifier _parentId;
    private int              _startIndex;
    private int              _count;
    private AssetDataLoadRequest _retrievalRequest;
    private ContainerConstants.ChildType _childType;
    /**
     * Stays null when the shorter constructor is used, and is passed on to GetChildIdsTask
     * unchanged.
     */
    private List<ContainerChildSortCriteria> _sortOrder;
	/**
	 * Stays null unless setAssetFilterRequest is called before the task runs, since neither
	 * constructor sets it.
	 */
	private AssetFilterRequest _filterRequest;
    
    public GetChildrenTask(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest retrievalRequest,ContainerConstants.ChildType childType)
    {
        _parentId = parentId;
        _startIndex = startIndex;
        _count = count;
        _retrievalRequest = retrievalRequest;
        _childType = childType;
        _sortOrder = null;
    }
    
    public GetChildrenTask(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest retrievalRequest,ContainerConstants.ChildType childType,List<ContainerChildSortCriteria> sortOrder)
    {
        _parentId = parentId;
        _startIndex = startIndex;
        _count = count;
        _retrievalRequest = retrievalRequest;
        _childType = childType;
        _sortOrder = sortOrder;
    }

    
    /**
     * Only the parent id and child type are required; start index, count, retrieval request and
     * sort order may each be null or any value here.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent container id ", _parentId);
        super.assertParameterNotNull("Child Type", _childType);
    }


    @Override
    protected TaskResult<List<? extends Asset>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>GetChildrenTask()");
        
        TaskResult<List<? extends Asset>> result = new TaskResult<List<? extends Asset>>();

        // Get ids of the requested page of children 
        GetChildIdsTask idsTask = new GetChildIdsTask(_parentId, _startIndex, _count, _childType, _sortOrder);
		// The filter is applied while ids are selected, so paging and the page size count only
		// children that pass it.
		idsTask.setAssetFilterRequest(_filterRequest);
        NestedTreeUtils.UoiList childAssetIds = idsTask.executeTask(request, session).getResultObject();

        List<Asset> assetList = null;
        // An empty page skips asset retrieval entirely and yields an empty list, not null.
        if (childAssetIds.isEmpty())
        {   assetList = new ArrayList<Asset>();    
        }
        else 
        {
            // Retrieve those assets we actually need
            RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(
                    AssetUtil.buildAssetIdArray(childAssetIds), 
                    _retrievalRequest);
            AssetEntity[] entities = retrieveDataTask.execute(request, session).getResultObject();
            Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
            
            // convert our children list to a collection and sort everything in the order specified by the children id list
            List<Asset> children = Arrays.asList(assets);
            // Sized to the number of retrieved assets; the list can end up shorter if some ids
            // have no matching asset.
            assetList = new ArrayList<Asset>(assets.length);
            // Rebuilds the order of the id list rather than relying on retrieval order. For
            // example, ids [B, A] with retrieved assets [A, B] give [B, A]. An id with no
            // retrieved asset is dropped, null assets are skipped, and matching compares only
            // getTeamsId values, so the cost grows with ids times assets.
            for (TeamsIdentifier childId : childAssetIds )
            {
                for (Asset asset : children)
                {
                    if ( asset != null && asset.getAssetId().getTeamsId().equals(childId.getTeamsId()) )
                    {
                        assetList.add(asset);
                        break;
                    }
                }
            }
        }
        
        // Return the children as containers when only containers were requested
        if ( ContainerConstants.ChildType.CONTAINERS.equals(_childType) )
        {
            // The cast assumes that a CONTAINERS request returns only Container assets; any other
            // asset type in the list would fail here with a ClassCastException.
            List<Container> containers = new ArrayList<Container>(assetList.size());
            for(Asset asset : assetList)
                containers.add((Container)asset);
            
            // If we are getting children for the public or user root we turn on the system orphan folder
            // (only if we are getting the top children, not if we are paging further into the children)
            if ( _parentId instanceof RootIdentifier && _startIndex <= 0 )
            {   if ( NestedTreeUtils.getPublicRoot().equalsId(_parentId) )
                {   RootIdentifier publicOrphansId = NestedTreeUtils.getPublicOrphans();
                    // The `_startIndex <= 0` test above limits this to the first page, so later
                    // pages never repeat the orphans container.
                    Container publicOrphans = NestedTreeUtils.getRootContainer(publicOrphansId, session);
                    
                    // Child counts are filled only when the data-load request asks for container
                    // counts, which avoids an extra count query otherwise.
                    if(childContainerCountRequested())
                    {   publicOrphans.setContainerChildCounts(
                                ContainerHelper.getSystemContainerChildCount(publicOrphans.getAssetId(), request, session));
                    }        
                  
                    // The orphans container is appended after the paged children, so this first
                    // page can hold one more entry than _count.
                    containers.add(publicOrphans);
                }
                else
                if ( NestedTreeUtils.getUserRoot(session).equalsId(_parentId) )
                {   RootIdentifier userOrphansId = NestedTreeUtils.getUserOrphans(session);
                    Container userOrphans = NestedTreeUtils.getRootContainer(userOrphansId, session);
                    
                    if(childContainerCountRequested())
                    {   userOrphans.setContainerChildCounts(
                                ContainerHelper.getSystemContainerChildCount(userOrphans.getAssetId(), request, session));
                    }
                    
                    containers.add(userOrphans);
                }
            }
            result.setResultObject(containers);
        }
        else
        {
            result.setResultObject(assetList);
        }
        
        log.trace("<<GetChildrenTask()");
        
        return result;
    }
    
    /**
     * Returns true only when a retrieval request exists and its container child count type is
     * ASSETS_AND_CONTAINERS or CONTAINERS. A null request, a null type or any other type gives
     * false.
     */
    private boolean childContainerCountRequested()
    {
        boolean isRequested = false;
        
        if(_retrievalRequest != null)
        {
            ContainerConstants.ChildType childType = _retrievalRequest.geContainerChildCountType();
            if(childType != null && (childType == ContainerConstants.ChildType.ASSETS_AND_CONTAINERS || 
                    childType == ContainerConstants.ChildType.CONTAINERS))
            {
                isRequested = true;
            }
        }
        
        return isRequested;
    }

	/**
	 * Has effect only if called before the task executes, because executeTask reads the field when
	 * it builds GetChildIdsTask.
	 */
	public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
		_filterRequest = filterRequest;
	}

}
