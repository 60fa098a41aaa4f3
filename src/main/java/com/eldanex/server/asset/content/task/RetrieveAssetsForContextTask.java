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
 * 
 * File: RetrieveAssetsForContextTask.java
 * 
 * Description:
 * 
 *        RetrieveAssetsForContextTask task which returns the assets for a given context
 * 
 */
public class RetrieveAssetsForContextTask extends TeamsTask<AssetList>
{
    /**
     * Returns one page of assets selected by a selection context, with paging, total and optional
     * grouping counts in the collection summary.
     */
    private SelectionContext context = null;
    private AssetConstants.GroupingAttribute groupBy = null;
    /**
     * The defaults are zero; the validation below would throw a NullPointerException if null were
     * passed for either value.
     */
    private Long startIndex = 0L;
    private Long count = 0L;
    private AssetDataLoadRequest retrievalRequest;

    private static final Log log = LogFactory.getLog(RetrieveAssetsForContextTask.class);


    public RetrieveAssetsForContextTask()
    {
        super();
    }

    public RetrieveAssetsForContextTask(SelectionContext context, AssetConstants.GroupingAttribute groupBy, Long startIndex, Long count, AssetDataLoadRequest retrievalRequest)
    {
        super();
      
        this.context = context;
        this.groupBy = groupBy;
        this.startIndex = startIndex;
        this.count = count;
        this.retrievalRequest = retrievalRequest;

    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (startIndex < 0)
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
                    "startIndex parameter cannot be negative");
        if (count < 0)
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "count parameter cannot be negative");
    }

    @Override
    protected TaskResult<AssetList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.debug(">>executeTask");
        TaskResult<List<TeamsIdentifier>> result;
       
            // The selection task receives no startIndex or count, so the returned ids are every
            // match of the context; the requested range is taken from them below.
            SelectionContextTask selectionTask = new SelectionContextTask(context);
            result = selectionTask.execute(request, session);

        List<AssetIdentifier> assetIds = null;
        List<TeamsIdentifier> teamsIdList = result.getResultObject();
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

      

        CollectionSummary collectionMetadata = new CollectionSummary();

        // A non-zero page index in the context takes precedence over startIndex and count for the
        // reported offset and limit.
        if (context.getPageIndex() != 0)
        {
            collectionMetadata.setOffset(context.getPageIndex());
            collectionMetadata.setLimit(context.getPageSize());
        }
        else
        {
            // intValue truncates Long values beyond the int range.
            collectionMetadata.setOffset(startIndex.intValue());
            collectionMetadata.setLimit(count.intValue());
        }

        // The total is the number of ids returned by the selection, so it counts every match of
        // the context, not only the requested range.
        collectionMetadata.setTotalNumberOfItems(assetIds.size());

        if (groupBy != null)
        {
            // send the available selection ids and the
            // groupBy attribute
            log.debug("aggregating assets");
            // The grouping counts are computed from the same selected ids, so they also cover every
            // match.
            AggregateAssetTask aggregateAssetsTask = new AggregateAssetTask(assetIds, groupBy);
            TaskResult<CollectionSummary> groupingMapResult = aggregateAssetsTask.execute(request, session);
            collectionMetadata.setGroupToCountMap(groupingMapResult.getResultObject().getGroupToCountMap());
            log.debug("aggregated assets");
        }

     

        // Only the requested range is loaded; a count of 0 takes every id from startIndex on.
        int fromIndex = (int) Math.min(startIndex, assetIds.size());
        assetIds = assetIds.subList(fromIndex, count == 0 ? assetIds.size() : (int) Math.min(assetIds.size(), fromIndex + count));

        List<Asset> assets = null;

        // An empty selection skips the retrieval call and returns an empty list.
        if (assetIds.size() == 0)
        {
            assets = new ArrayList<Asset>();
        }
        else
        {
            log.debug("Retrieving assets");

            RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
            criteria.setAssetIds(assetIds.toArray(new AssetIdentifier[] {}));

            RetrieveAssetsAndDataFromCriteriaTask task = new RetrieveAssetsAndDataFromCriteriaTask(criteria, this.retrievalRequest );
            // Changes the caller's request object, so some assets failing to load does not stop
            // the rest. The change stays in effect after this task.
            request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

            TaskResult taskResult = task.execute(request, session);
            if (!taskResult.isResultSuccessful())
            {
                throw new BaseTeamsException("message.error.asset.unable-to-load-assets-from-ids",
                        "Unable to retrieve assets");
                
            }
            // With continue-on-error, this array can hold fewer assets than ids were selected. The
            // actual count below reflects that, while the total stays the number of matching ids.
            assets = Arrays.asList((Asset[])taskResult.getResultObject());
            log.debug("Retrieved assets");
        }

        
        AssetList assetArray = new AssetList();
        
        assetArray.setAssets(assets);
        assetArray.setAssetCollectionSummary(collectionMetadata);

        if(assetArray.getAssets() != null)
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
