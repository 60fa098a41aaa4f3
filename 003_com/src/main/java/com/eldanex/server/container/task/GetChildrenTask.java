/*
 * Loads one page of a container's child assets and returns them in the order the child id lookup
 * gives. The ids come from GetChildIdsTask with the same paging, type and sort arguments. The
 * assets, with the data named by the retrieval request, are then fetched in one call and reordered
 * to match. When only containers are asked for, the list is cast to containers. On the first page
 * of the public root or the session user's root, the matching orphans root container is appended,
 * and its child counts are filled when the retrieval request asks for container counts.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildType;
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

public class GetChildrenTask extends TeamsTask<List<? extends Asset>> {
	private static final Log log = LogFactory.getLog(GetChildrenTask.class);

	private TeamsIdentifier _parentId;
	private int _startIndex;
	private int _count;
	/**
	 * May be null; it is passed to asset retrieval and read by childContainerCountRequested, which
	 * treats null as no count request.
	 */
	private AssetDataLoadRequest _retrievalRequest;
	private ChildType _childType;
	private List<ContainerChildSortCriteria> _sortOrder;



	public GetChildrenTask(TeamsIdentifier parentId, int startIndex, int count,	AssetDataLoadRequest retrievalRequest,
			ChildType childType) {
		_parentId = parentId;
		_startIndex = startIndex;
		_count = count;
		_retrievalRequest = retrievalRequest;
		_childType = childType;
		// A null sort order makes GetChildIdsTask fall back to a single default
		// ContainerChildSortCriteria.
		_sortOrder = null;
	}

	/**
	 * Constructor for this GetChildren task
	 * @param parentId
	 * 			The id of the container whose children are being requested
	 * @param startIndex
	 * 			The starting position in the child collection of the children to retrieve
	 * @param count
	 * 			The number of children to retrieve
	 * @param retrievalRequest
	 * 			Specifies the data that should be loaded for each child
	 * @param childType
	 * 			The type of children desired
	 * @param sortOrder 
	 * 			The sorting order of the containers (could be more then one)
	 */
	public GetChildrenTask(TeamsIdentifier parentId, int startIndex, int count,	AssetDataLoadRequest retrievalRequest,
			ChildType childType, List<ContainerChildSortCriteria> sortOrder) {
		_parentId = parentId;
		_startIndex = startIndex;
		_count = count;
		_retrievalRequest = retrievalRequest;
		_childType = childType;
		_sortOrder = sortOrder;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent container id ", _parentId);
		super.assertParameterNotNull("Child Type", _childType);
	}

	@Override
	protected TaskResult<List<? extends Asset>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetChildrenTask()");
		TaskResult<List<? extends Asset>> result = new TaskResult<List<? extends Asset>>();
		// The page size is passed unchanged, so a count of -1 for containers lets GetChildIdsTask
		// apply its folder-count preference.
		GetChildIdsTask idsTask = new GetChildIdsTask(_parentId, _startIndex,_count,_childType,_sortOrder);
		// Calls executeTask directly, not execute as the other sub-tasks here do; the same two
		// parameters are already checked by this task's validation.
		NestedTreeUtils.UoiList childAssetIds  = (NestedTreeUtils.UoiList) idsTask.executeTask(request,session).getResultObject();
		List<Asset> assetList= null;
		if (childAssetIds.isEmpty()) {
			assetList = new ArrayList<Asset>();
		} else {
			// All child ids go into one id array, so a single retrieval covers the whole page.
			RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(AssetUtil.buildAssetIdArray(childAssetIds),_retrievalRequest);
			AssetEntity[] entities = (AssetEntity[]) retrieveDataTask.execute(request, session).getResultObject();
			Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);

			List<Asset> children = Arrays.asList(assets);
			// The nested search below compares each id with each asset, e.g. 50 ids against 50
			// assets can take up to 2,500 comparisons.
			assetList = new ArrayList<Asset>(assets.length);

			// keep the order that the task returns.
			for (TeamsIdentifier childId : childAssetIds) {
				// want to find the assetData that matches this Id so we can add it to the list.
				for (Asset asset : children) {
					// Matching compares getTeamsId on both sides and skips null assets; a child id
					// with no matching asset is left out, so the list can be shorter than the id
					// list.
					if (asset != null && asset.getAssetId().getTeamsId().equals(childId.getTeamsId())) {  
						assetList.add(asset);
						// Stops at the first match, so each id contributes at most one asset.
						break;
					}
				}
			}
		}

		if (ChildType.CONTAINERS.equals(_childType)) {	
			List<Container> containers = new ArrayList<Container>(assetList.size());
			for(Asset asset : assetList){
				// A non-Container asset here would throw ClassCastException.
				containers.add((Container)asset);	
			}

			// Orphans are added only on the first page (startIndex 0 or below), so later pages do
			// not repeat them; being appended after the page, they can make the list one longer
			// than requested.
			if (_parentId instanceof RootIdentifier && _startIndex <= 0) {
				// Only the public root and the session user's root get an orphans entry; other
				// root ids fall through unchanged.
				if (NestedTreeUtils.getPublicRoot().equalsId(_parentId)) {
					RootIdentifier publicOrphansId = NestedTreeUtils.getPublicOrphans();
					Container publicOrphans = NestedTreeUtils.getRootContainer(publicOrphansId, session);
					if(childContainerCountRequested()){
						// The orphans container is built here rather than by
						// RetrieveAssetsAndDataTask, so its counts need this separate call and are
						// fetched only when requested.
						publicOrphans.setContainerChildCounts(ContainerHelper.getSystemContainerChildCount(publicOrphans.getAssetId(), request, session));
					}
					containers.add(publicOrphans);
				}
				else if (NestedTreeUtils.getUserRoot(session).equalsId(_parentId)) {
					RootIdentifier userOrphansId = NestedTreeUtils.getUserOrphans(session);
					Container userOrphans = NestedTreeUtils.getRootContainer(userOrphansId, session);
					if(childContainerCountRequested()){
						userOrphans.setContainerChildCounts(ContainerHelper.getSystemContainerChildCount(userOrphans.getAssetId(), request, session));
					}
					containers.add(userOrphans);
				}
			}
			result.setResultObject(containers);
		} else {
			// For other child types, the loaded assets are returned uncast and without orphans.
			result.setResultObject(assetList);
		}




		log.trace("<<GetChildrenTask()");
		return result;
	}

	/**
	 * True only for a non-null retrieval request whose container child count type is
	 * ASSETS_AND_CONTAINERS or CONTAINERS; a null type or any other type gives false.
	 */
	private boolean childContainerCountRequested(){
		boolean isRequested = false;
		if(_retrievalRequest != null ){
			ChildType childType = _retrievalRequest.geContainerChildCountType();
			if(childType != null) {
				if(	childType == ContainerConstants.ChildType.ASSETS_AND_CONTAINERS ||  
						childType == ContainerConstants.ChildType.CONTAINERS){
					isRequested = true;
				}
			}
		}
		return isRequested;
	}


}
