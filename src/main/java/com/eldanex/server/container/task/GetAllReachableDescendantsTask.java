/*
 * Returns the set of descendant ids under a parent container that the session may reach, read from
 * link-matrix subtree data with optional paging and sorting. The parent is resolved to its
 * original id, with root ids passing through unchanged, and its first link-matrix entry is looked
 * up. That entry's node, together with childType, startIndex, count, the deleted-folder flag and
 * sortOrder, is passed to getDescendantsWithPermission. setSortOrder and
 * setIgnoreDeletedFolderHierarchy affect the result only when called before execution. An unknown
 * parent throws, while a parent with no link-matrix entry yields a result with no object set.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllReachableDescendantsTask extends
        TeamsTask<Set<TeamsIdentifier>> {
    private static final Log log = LogFactory
            .getLog(GetAllReachableDescendantsTask.class);
    private TeamsIdentifier _parentContainerId = null;
    private ContainerConstants.ChildType childType = ContainerConstants.ChildType.ASSETS_AND_CONTAINERS;
    /**
     * Passed to the storage manager as is; stays null unless setSortOrder is called, because no
     * constructor sets it.
     */
    private List<ContainerChildSortCriteria> sortOrder;
    /**
     * startIndex and count stay 0 when a constructor without paging arguments is used, and those
     * zeros are handed to the storage manager unchanged.
     */
    private int startIndex;
	private int count;
	public List<ContainerChildSortCriteria> getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(List<ContainerChildSortCriteria> sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * False by default, so deleted folder hierarchies are not ignored unless the setter is called.
	 */
	private boolean ignoreDeletedFolderHierarchy = false;

    public GetAllReachableDescendantsTask(TeamsIdentifier parentConatinerId) {
        _parentContainerId = parentConatinerId;
    }
    public GetAllReachableDescendantsTask(TeamsIdentifier parentConatinerId, int startIndex, int count) {
        _parentContainerId = parentConatinerId;
        this.startIndex = startIndex;
        this.count = count;
    }
    public GetAllReachableDescendantsTask(TeamsIdentifier parentConatinerId,ContainerConstants.ChildType childType) {
        _parentContainerId = parentConatinerId;
        this.childType = childType;
    }
    public GetAllReachableDescendantsTask(TeamsIdentifier parentConatinerId,ContainerConstants.ChildType childType, int startIndex, int count) {
        _parentContainerId = parentConatinerId;
        this.childType = childType;
        this.startIndex = startIndex;
        this.count = count;
    }
    
    public boolean isIgnoreDeletedFolderHierarchy() {
    	return ignoreDeletedFolderHierarchy;
    }
    
    
    /**
     * When set to true, deleted folder hierarchies are ignored.
     *
     * @param ignoreDeletedFolders flag to retrieve or ignore the deleted folders.
     */
    public void setIgnoreDeletedFolderHierarchy(boolean ignoreDeletedFolders) {
    	this.ignoreDeletedFolderHierarchy = ignoreDeletedFolders;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("Parent container id ",
                _parentContainerId);
    }

    @Override
    protected TaskResult<Set<TeamsIdentifier>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>GetAllReachableDescendantsTask()");
        TaskResult<Set<TeamsIdentifier>> resultIds = new TaskResult<Set<TeamsIdentifier>>();
        TeamsIdentifier parentContainerId = null;
        // Root identifiers are used directly; any other id is translated with no child filter, and
        // the first original id is taken.
        if (_parentContainerId instanceof RootIdentifier) {
            parentContainerId =  _parentContainerId;
        } else {
            NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(
                    new NestedTreeUtils.UoiList(_parentContainerId.asTeamsIdList()),
                    ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
            // This task has no all-versions mode, so an unresolvable parent always ends in this
            // exception.
            if (originalList.isEmpty()) {
                throw new BaseTeamsException(
                        "message.error.container.container-does-not-exist",
                        "Container not found");
            }
            parentContainerId = originalList.get(0);
        }
        // The storage call takes a list, so the single parent id is wrapped in a one-element list.
        NestedTreeUtils.OriginalUoiList parentIdList = new NestedTreeUtils.OriginalUoiList();
        parentIdList.add(parentContainerId);
        List<LinkMatrixEntity> linkMatrixCollection = LinkMatrixSubtreeStorageManager
        .getInstance().getFirstLinkContainersLinks(parentIdList, request.getStorageContext());
        
        // With no link entry for the parent, the result is returned without a result object, not
        // with an empty set.
        if(linkMatrixCollection == null || linkMatrixCollection.size() == 0){
        	return resultIds;
        }
        // Only the first link entry's node is used; the literal true is passed unchanged alongside
        // the caller's options.
        Set<TeamsIdentifier> descendentIds = LinkMatrixSubtreeStorageManager
                .getInstance()
                .getDescendantsWithPermission(linkMatrixCollection.get(0).getNode(),childType,startIndex,count, isIgnoreDeletedFolderHierarchy()
                		,true,sortOrder,request.getStorageContext(), session);
        resultIds.setResultObject(descendentIds);
        log.trace("<<GetAllReachableDescendantsTask()");
        return resultIds;
    }
}
