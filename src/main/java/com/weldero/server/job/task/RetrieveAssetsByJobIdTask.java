/*
 * Returns one page of the assets recorded against a job, together with a summary of offset, limit
 * and counts. Negative paging values are rejected first. Then an empty result is returned unless
 * the session user owns the job or is a system administrator. Asset ids normally come from the
 * stored job asset rows; when the job has none, they come from the "assetIds" list in the job's
 * saved context, paged here by hand. The ids are loaded through a separate asset retrieval task,
 * and the summary reports the stored row count as the total.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobContext;
import com.weldero.job.JobPluginService;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.entity.JobAssetsEntity;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the assets processed in a job, paged by offset and limit.
 * 
 */
public class RetrieveAssetsByJobIdTask extends
        TeamsTask<AssetCollection> {

    private static final Log log = LogFactory
            .getLog(RetrieveJobsTask.class);

    private Long jobId;

    /**
     * This request is passed through to asset retrieval to choose which asset data is loaded.
     */
    private AssetDataLoadRequest assetDataLoadRequest;

    /**
     * The zero-based start of the page, which must not be negative.
     */
    private Integer offset;

    /**
     * The page size, which must not be negative. In the context fallback, zero means everything up
     * to the end of the list.
     */
    private Integer limit;

    /**
     * Class constructor
     * 
     * @param jobId
     */
    public RetrieveAssetsByJobIdTask(final Long jobId, final AssetDataLoadRequest assetDataLoadRequest,
            Integer offset, Integer limit) {
        this.jobId = jobId;
        this.assetDataLoadRequest = assetDataLoadRequest;
        this.offset = offset;
        this.limit = limit;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com
     * .eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("jobId", jobId);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<AssetCollection> executeTask(TaskRequest request,
 SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        TaskResult<AssetCollection> taskResult = new TaskResult<AssetCollection>();

        // Offset and limit are unboxed here, so a null value throws a NullPointerException before
        // any lookup.
        if (offset < 0) {
            throw new BaseTeamsException(ErrorCode.JOBS
                    .INVALID_DATA,
                    "Offset should not be less than zero. Offset: " + offset);
        }

        if (limit < 0) {
            throw new BaseTeamsException(ErrorCode.JOBS
                    .INVALID_DATA,
                    "Limit should not be less than zero. Limit: " + limit);
        }

        // Only the job owner or a system administrator may see the job's assets
        if (session.getUserId() == null) {
            // A session with no user id gets a result with no collection set, not an error.
            return taskResult;
        }

        JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(
                jobId, request.getStorageContext());

        // The job's user id is compared, ignoring case, with the string form of the session user
        // id. A missing job, or a job with no user id, also gets the empty result.
        if (!(jobEntity != null
                && jobEntity.getUserId() != null
                && (jobEntity.getUserId().equalsIgnoreCase(session.getUserId().asString())
                || session.isSystemAdministrator()))) {
            return taskResult;
        }

        log.debug("Retrieving assets processed in the job. Job Id: "
                + jobId);

        // One page of stored rows is read. The total row count is read separately and serves both
        // the empty-page test and the summary total.
        List<JobAssetsEntity> jobAssetsEntities = JobStorageManager
                .getInstance().getJobAssetsEntities(jobId, offset, limit, request.getStorageContext());
        Long assetCount = JobStorageManager.getInstance()
                .getJobAssetsEntitiesCount(jobId, request.getStorageContext());
        List<Asset> assets = new ArrayList<Asset>();
        List<AssetIdentifier> assetIdentifiers = new ArrayList<AssetIdentifier>();

        // This branch is taken when the offset is past the stored rows or no rows came back. For
        // example, with 10 stored rows and offset 10, it lands here and adds no ids, because the
        // count is not zero.
        if (offset >= assetCount || jobAssetsEntities == null) {
            // The context fallback is used only when the job has no stored asset rows at all.
            if (assetCount == 0) {
                // No stored job assets: fall back to the asset ids kept in the job context
                JobPluginService jobService = JobFactory.getInstance()
                        .getJobService();
                JobContext jobContext = jobService.retrieveJobContext(
                        jobEntity.getJobInstanceId());

                if (jobContext != null) {
                    ListContextWrapper<Object> listContextWrapper = null;
                    // The assetIds entry is cast to a list wrapper. If the entry is absent, the
                    // wrapper is null and no ids are added.
                    listContextWrapper = (ListContextWrapper<Object>) jobContext
                            .getData().get("assetIds");
                    List<Object> assetIdList = null;

                    if (listContextWrapper != null) {
                        assetIdList = listContextWrapper.getListData();
                    }

                    List<Object> filteredAssetIds = null;

                    if (assetIdList != null) {
                        int listSize = assetIdList.size();

                        // This pages the context list. With 7 ids and offset 5: limit 2 gives the
                        // end 7, so the middle branch takes indexes 5 and 6. Limit 3 gives the end
                        // 8, past the size, so the last branch also takes 5 and 6. Limit 0 takes
                        // everything from 5 on.
                        if (offset >= listSize) {
                            filteredAssetIds = null;
                        } else if (limit == 0) {
                            filteredAssetIds = assetIdList.subList(offset,
                                    listSize);
                        } else if (listSize >= (limit + offset)) {
                            filteredAssetIds = assetIdList.subList(offset,
                                    (limit + offset));
                        } else {
                            filteredAssetIds = assetIdList.subList(offset,
                                    listSize);
                        }
                    }

                    if (filteredAssetIds != null && filteredAssetIds.size() > 0) {
                        for (Object value : filteredAssetIds) {
                            // Each context value becomes an identifier through its string form.
                            assetIdentifiers.add(new AssetIdentifier(value
                                    .toString()));
                        }
                    }
                }

            }
        } else if (jobAssetsEntities != null) {

            for (JobAssetsEntity jobAssetEntity : jobAssetsEntities) {
                assetIdentifiers.add(jobAssetEntity.getAssetId());
            }
        }

        if (assetIdentifiers != null && assetIdentifiers.size() > 0) {
            // All ids are loaded in one call. Entries the retrieval returns as null are skipped,
            // so a page can hold fewer assets than ids.
            RetrieveAssetsAndDataTask retrieveAssetsAndDataTask = new RetrieveAssetsAndDataTask(
                    assetIdentifiers.toArray(new AssetIdentifier[0]),
                    this.assetDataLoadRequest);
            
            TaskResult<AssetEntity[]> assetEntityResult = retrieveAssetsAndDataTask
                    .execute(request, session);
            AssetEntity[] assetEntities = assetEntityResult.getResultObject();

            if (assetEntities != null) {
                for (AssetEntity assetEntity : assetEntities) {
                    if (assetEntity != null) {
                        assets.add(assetEntity.getAsset());
                    }
                }
            }
        }

        AssetCollection assetCollection = new AssetCollection();
        assetCollection.setAssets(assets);
        
        CollectionSummary collectionSummary = new CollectionSummary();
        collectionSummary.setOffset(offset);
        collectionSummary.setLimit(limit);
        // The actual count is the number of assets loaded, not the number of ids requested.
        collectionSummary.setActualCountOfItems(assets.size());
        // The total is the stored row count, so in the context fallback it stays 0 even when
        // assets are returned.
        collectionSummary.setTotalNumberOfItems(assetCount);
        assetCollection.setCollectionSummary(collectionSummary);

        taskResult.setResultObject(assetCollection);

        log.trace("<<executeTask()");
        return taskResult;
    }
}
