/*
 * Resolves a selection context to matching asset ids and fills a CollectionSummary with offset,
 * limit, the total match count and, when a grouping attribute is given, per-group counts over
 * every match. It then loads only the page from startIndex that is count entries long. The result
 * is an AssetList holding that page and the summary.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.AggregateAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API to retrieve assets matching a browsing or search context.
 */
public class RetrieveAssetsForContextTask extends TeamsTask<AssetList>
{
	private static final Log log = LogFactory.getLog(RetrieveAssetsForContextTask.class);
	private SelectionContext context = null;
	private AssetConstants.GroupingAttribute groupBy = null;
	/**
	 * With the no-argument constructor these defaults make count zero, so no assets are loaded.
	 */
	private Long startIndex = 0L;
	private Long count = 0L;
	private AssetDataLoadRequest retrievalRequest;

	public RetrieveAssetsForContextTask()
	{

	}

	public RetrieveAssetsForContextTask(SelectionContext context, AssetConstants.GroupingAttribute groupBy, Long startIndex, Long count, AssetDataLoadRequest retrievalRequest)
	{
		this.context = context;
		this.groupBy = groupBy;
		this.startIndex = startIndex;
		this.count = count;
		this.retrievalRequest = retrievalRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only negative values are rejected; zero count is allowed and yields an empty page.
		if (startIndex < 0) { throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "startIndex parameter cannot be negative"); }

		if (count < 0) { throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "count parameter cannot be negative"); }

	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<AssetList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>executeTask");

		SelectionContextTask selectionTask = new SelectionContextTask(context);
		TaskResult<List<TeamsIdentifier>> selectionResult = selectionTask.execute(request, session);

		List<TeamsIdentifier> teamsIdList = selectionResult.getResultObject();
		List<AssetIdentifier> assetIds = null;

		// A null id list from the selection is treated as no matches.
		if (teamsIdList != null)
		{
			assetIds = new ArrayList<AssetIdentifier>(teamsIdList.size());
			for (TeamsIdentifier teamsId : teamsIdList)
			{
				assetIds.add(new AssetIdentifier(teamsId.asString()));
			}
		}
		else
		{
			assetIds = new ArrayList<AssetIdentifier>();
		}

		// if grouping attribute is present, aggregate assets and set that in the
		// collection summary
		CollectionSummary collectionMetadata = new CollectionSummary();
		collectionMetadata.setOffset(startIndex.intValue());
		collectionMetadata.setLimit(count.intValue());
		// The total counts every matching id, not just the returned page.
		collectionMetadata.setTotalNumberOfItems(assetIds.size());
		if (groupBy != null)
		{
			log.debug("aggregating assets");
			// Grouping counts cover all matching ids, not only the page.
			AggregateAssetTask task = new AggregateAssetTask(assetIds, groupBy);
			TaskResult<CollectionSummary> groupingMap = task.execute(request, session);
			collectionMetadata.setGroupToCountMap(groupingMap.getResultObject().getGroupToCountMap());
			log.debug("aggregated assets");

		}

		List<Asset> assets = null;

		// Example: 25 matches, startIndex 20 and count 10 give endIndex 30, which is clamped to
		// 25, so ids 20 to 24 are loaded (5 assets). A startIndex of 25 or more gives an empty
		// list.
		if ((startIndex < assetIds.size()) && (count != 0))
		{
			Long endIndex = startIndex + count;
			if (endIndex < startIndex)
			{
				// overflow! Set to max value of long
				endIndex = Long.MAX_VALUE;
			}

			if (endIndex > assetIds.size())
			{
				endIndex = new Long(assetIds.size());
			}
			log.debug("Retrieving assets");
			RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
			List<AssetIdentifier> subList = assetIds.subList(startIndex.intValue(), endIndex.intValue());
			criteria.setAssetIds(((List<AssetIdentifier>) subList).toArray(new AssetIdentifier[0]));
			RetrieveAssetsAndDataFromCriteriaTask task = new RetrieveAssetsAndDataFromCriteriaTask(criteria, retrievalRequest);
			// This setting is written onto the shared request, so it stays in effect for any later
			// task run with the same request.
			request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
			TaskResult result = task.execute(request, session);
			// Any unsuccessful bulk result fails the whole call.
			if (!result.isResultSuccessful()) { throw new BaseTeamsException("message.error.asset.unable-to-load-assets-from-ids", "Unable to retrieve assets"); }
			assets = Arrays.asList((Asset[]) result.getResultObject());
			log.debug("Retrieved assets");
		}
		else
		{
			assets = new ArrayList<Asset>();
		}
		AssetList assetArray = new AssetList();
		assetArray.setAssets(assets);
		assetArray.setAssetCollectionSummary(collectionMetadata);

		// The actual count is the size of the loaded page, which can be less than the limit at the
		// end of the matches.
		if (assetArray.getAssets() != null)
		{
			collectionMetadata.setActualCountOfItems(assetArray.getAssets().size());
		}
		else
		{
			collectionMetadata.setActualCountOfItems(0);
		}

		TaskResult<AssetList> taskResult = new TaskResult<AssetList>();
		taskResult.setResultObject(assetArray);
		log.debug("<<executeTask");
		return taskResult;
	}
}
