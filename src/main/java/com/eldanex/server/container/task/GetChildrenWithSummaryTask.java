/*
 * Returns an AssetList holding one page of a container's child assets together with a summary
 * computed over that container's child ids. The assets come from GetChildrenTask, the full id list
 * from GetChildIdsTask and the summary from AggregateAssetTask, which is given the same start
 * index and count as the child query. A failed result from any of the three raises a
 * BaseTeamsException. GetChildrenTask and AggregateAssetTask are run through executeTask directly,
 * while GetChildIdsTask is run through execute.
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

public class GetChildrenWithSummaryTask extends TeamsTask<AssetList> {

private static final Log log = LogFactory
			.getLog(GetChildrenWithSummaryTask.class);
	
	private TeamsIdentifier _parentId;
	private int _startIndex;
	private int _count;
	private AssetDataLoadRequest _retrievalRequest;
	private ContainerConstants.ChildType _childType;
	private List<ContainerChildSortCriteria> _sortOrder;
	private AssetConstants.GroupingAttribute groupBy;
	
	/**
	 * Every argument is stored as given; sortOrder goes to both child queries and groupBy only to
	 * AggregateAssetTask.
	 */
	public GetChildrenWithSummaryTask(TeamsIdentifier parentId, int startIndex,
			int count, AssetDataLoadRequest retrievalRequest,
			ContainerConstants.ChildType childType, List<ContainerChildSortCriteria> sortOrder,
			AssetConstants.GroupingAttribute groupBy) {
		super();
		this._parentId = parentId;
		this._startIndex = startIndex;
		this._count = count;
		this._retrievalRequest = retrievalRequest;
		this._childType = childType;
		this._sortOrder = sortOrder;
		this.groupBy = groupBy;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the parent id and child type are checked; a null groupBy or retrieval request
		// reaches the subtasks unchecked.
		super.assertParameterNotNull("Parent container id ", _parentId);
		super.assertParameterNotNull("Child Type", _childType);
	}

	@Override
	protected TaskResult<AssetList> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.debug(">>executeTask");

		// First get the assets
		GetChildrenTask getChildrenTask = new GetChildrenTask(_parentId, _startIndex, _count, _retrievalRequest, _childType, _sortOrder);
		// Calls executeTask directly, not execute, so the task result is taken from the subtask's
		// own work.
		TaskResult<List<? extends Asset>> result = getChildrenTask.executeTask(request,
				session);
		if (!result.isResultSuccessful()) {
			log.error("Not able to get the children assets");
			throw new BaseTeamsException(
					"message.error.container.unable-to-get-child-assets",
			"Unable to get child assets");
		}
		// Unchecked cast from a list of Asset subtypes; the list is only passed on into the
		// AssetList.
		List<Asset> childAssets = (List<Asset>) result.getResultObject();

		//First get the asset Ids
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		
		// Fetches every child id of the requested child type in the requested order, with -1
		// meaning no start offset or limit. Paging happens in the aggregate task instead.
		GetChildIdsTask task = new GetChildIdsTask(_parentId, -1, -1, _childType, _sortOrder);
		TaskResult<NestedTreeUtils.UoiList> childIdsResult = task.execute(request,
				session);
		if (!childIdsResult.isResultSuccessful()) {
			log.error("Not able to get the children ids");
			throw new BaseTeamsException(
					"message.error.container.unable-to-get-child-container-ids",
			"Unable to get children ids");
		}

		
		// Each UoiList entry becomes an AssetIdentifier through its string form, keeping the order
		// from GetChildIdsTask.
		for (TeamsIdentifier teamsId : (childIdsResult.getResultObject())) {
			assetIds.add(new AssetIdentifier(teamsId.asString()));
		}
		
		AssetList assetList = new AssetList();
		AggregateAssetTask assetSummaryTask = new AggregateAssetTask(assetIds, groupBy);
		// The paging window is applied here, to the summary task, since the id list was fetched
		// without a limit.
		assetSummaryTask.setCount(_count);
		assetSummaryTask.setStartIndex(_startIndex);
		TaskResult<CollectionSummary> assetListSummary = assetSummaryTask.executeTask(request, session);
		
		if (!assetListSummary.isResultSuccessful()) {
			log.error("Not able to aggregate assets");
			// Uses the same message key as a failed child asset query.
			throw new BaseTeamsException(
					"message.error.container.unable-to-get-child-assets",
			"Unable to get child assets");
		}
		
		assetList.setAssetCollectionSummary(assetListSummary.getResultObject());
		// The assets come from the first query and the summary from the aggregate, so the two are
		// built from separate calls.
		assetList.setAssets(childAssets);
		
		TaskResult<AssetList> taskResult= new TaskResult<AssetList>();
		taskResult.setResultObject(assetList);
		log.debug(">>executeTask");
		return taskResult;
	}
	
}
