/*
 * Returns one page of a container's child ids, sorted and optionally filtered, as a UoiList. The
 * parent is translated to its original id, with root ids passing through unchanged. An unpaged
 * containers-only request may have its count replaced by a system-setting limit, and a default
 * name-ascending sort is filled in when none was given. getChildIdsForParentIds then returns a map
 * from original ids to id strings, and those strings become the result list. When
 * retrieveAllVersions(true) was called, asset versions are appended to that list. executeTask
 * overwrites _count and _sortOrder, so those changes carry over if an instance is executed again.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will get the child ids for the parent container.
 */
public class GetChildIdsTask extends
        TeamsTask<NestedTreeUtils.UoiList> {
    private static final Log log = LogFactory
            .getLog(GetChildIdsTask.class);
    private TeamsIdentifier _parentContainerId ;
    private int _startIndex;
    private int _count ;
    private boolean _allVersions = false;
    private ContainerConstants.ChildType _childType;
    /**
     * The four-argument constructor seeds one ContainerChildSortCriteria with its own defaults.
     * The five-argument constructor keeps the caller's list, which may be null or empty and is
     * then replaced in executeTask.
     */
    private List<ContainerChildSortCriteria> _sortOrder;
    /**
     * Null unless setAssetFilterRequest is called; passed to the storage manager as is.
     */
    private AssetFilterRequest _filterRequest;
    
    public GetChildIdsTask(TeamsIdentifier parentConatinerId,int startIndex,int count,ContainerConstants.ChildType childType) {
        _parentContainerId = parentConatinerId;
        _startIndex = startIndex;
        _count = count;
        _childType = childType;
        _sortOrder = new ArrayList<ContainerChildSortCriteria>();
        //default sort criteria
        _sortOrder.add(new ContainerChildSortCriteria());
    }
    
    public GetChildIdsTask(TeamsIdentifier parentConatinerId,int startIndex,int count,ContainerConstants.ChildType childType, List<ContainerChildSortCriteria> sortOrder) {
        _parentContainerId = parentConatinerId;
        _startIndex = startIndex;
        _count = count;
        _childType = childType;
        _sortOrder = sortOrder;
    }
    
    /**
     * Sets the filter (e.g. leave out deleted assets) applied to the children.
     */
    public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
        _filterRequest = filterRequest;
    }

    public void retrieveAllVersions(boolean YesNo) {
        _allVersions = YesNo;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("Parent container id ",
                _parentContainerId);
        super.assertParameterNotNull("Child Type ",
        		_childType);
    }

    @Override
    protected TaskResult<NestedTreeUtils.UoiList> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>GetChildIdsTask()");
        TaskResult<NestedTreeUtils.UoiList> resultIds = new TaskResult<NestedTreeUtils.UoiList>();
        TeamsIdentifier parentContainerId = null;
        // Root identifiers are used directly; any other id is translated with no child filter, and
        // the first original id becomes the parent.
        if (_parentContainerId instanceof RootIdentifier) {
            parentContainerId =  _parentContainerId;
        } else {
            NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(
                    new NestedTreeUtils.UoiList(_parentContainerId.asTeamsIdList()),
                    ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
            // With all versions requested, an unresolvable parent gives a null result object;
            // otherwise it is reported as a missing container.
            if (originalList.isEmpty()) {
                if (_allVersions) {
                    resultIds.setResultObject(null);
                    return resultIds;
                } else {
                   throw new BaseTeamsException("message.error.container.container-does-not-exist",
                                                 "Container not found");
                }
            }
            parentContainerId = originalList.get(0);
        }
        
        //Without pagination, limit the number of folders loaded
        if (_count == -1 && _childType == ContainerConstants.ChildType.CONTAINERS)
        {
        	//From System Setting , Lookup the no. of folder to be loaded.
            int childrenLimit = SystemSettingTaskHelper.getIntSystemSetting("UX", "GENERAL", "NUM_OF_FOLDERS_TO_LOAD", -1);
            if (childrenLimit != -1)
            {
            	//the limit is applied only when it is set (not equal to '-1')
            	//the limit does not applies when there is pagination involved (ie 'count' parameter is not '-1')
            	_count = childrenLimit;
            }
        }
        
        log.debug("........Getting Child Ids for " + _parentContainerId + " _startIndex " + _startIndex + " _count" + _count + " _childType " + _childType);
        
        //Set a default sort order if it is not present
        if (_sortOrder == null || _sortOrder.size() == 0){
        	_sortOrder = new ArrayList<ContainerChildSortCriteria>();
        	ContainerChildSortCriteria defSortOrder = new ContainerChildSortCriteria();
        	defSortOrder.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
        	defSortOrder.setSortParameter(ContainerConstants.ChildSortField.NAME);
        	_sortOrder.add(defSortOrder);
        }
        
        // Maps each child's original id to its id string; a null map is treated as no children.
        Map<TeamsIdentifier,String> map = LinkMatrixStorageManager
                .getInstance()
                .getChildIdsForParentIds(
                		 parentContainerId,
                		 _startIndex,
            			 _count,
            			 _childType,
            			 _sortOrder,
            			 _filterRequest,
                         request.getStorageContext(), session);
        
        NestedTreeUtils.UoiList childIds = null;
        if (map == null)
          childIds = new NestedTreeUtils.UoiList();
        else {
          // Entries are added in the map's key iteration order, so the query's sort order survives
          // only if the returned map preserves it. A null id string is added as a null entry
          // rather than skipped.
          childIds = new NestedTreeUtils.UoiList(new NestedTreeUtils.UoiList(map.size()), map);
           for(TeamsIdentifier originalId : map.keySet()){
        	   String id = map.get(originalId);
        	   childIds.add((id == null? null : new TeamsIdentifier(id)));
           }
        }
        
        // Versions are looked up for the asset ids in the page and appended after it, so the list
        // can hold more entries than _count.
        if (_allVersions) {
            new HashSet<TeamsIdentifier>(childIds);
            AssetEntity[] assetEntities = AssetEntityStorageManager
                    .getInstance().getAllVersionsForAssets(childIds.getAssetIds(),
                    request.getStorageContext(), session);
            for (AssetEntity asset : assetEntities) {
                TeamsIdentifier assetId = asset.getAsset().getAssetId();
                childIds.add(assetId);
            }
        }
        resultIds.setResultObject(childIds);
        log.trace("<<GetChildIdsTask()");
        return resultIds;
    }

}
