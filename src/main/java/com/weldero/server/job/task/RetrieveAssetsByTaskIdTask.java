/*
 * Returns one page of the assets listed in a stored task's XML data, once the caller is shown to
 * be allowed to see that task. executeTask checks offset and limit, loads the task entity, and
 * checks whether the user belongs to the task's group or is in its assigned user ids. It then
 * deserializes the task data, cuts the asset id list by offset and limit, and loads those assets
 * through a nested RetrieveAssetsAndDataTask. The assets come back in an AssetCollection whose
 * summary records the requested offset and limit, the number of assets returned and the total
 * number of ids in the task data.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.weldero.job.task.TaskData;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetsByTaskIdTask extends TeamsTask<AssetCollection> {
    private static final Log log = LogFactory.getLog(RetrieveJobsTask.class);
    private Long taskId;
    /**
     * Passed unchanged to the nested RetrieveAssetsAndDataTask along with the selected ids.
     */
    private AssetDataLoadRequest assetDataLoadRequest;
    /**
     * Zero-based index into the task's asset id list; a limit of 0 means no upper bound, so every
     * id from offset onward is returned.
     */
    private Integer offset;
    private Integer limit;

    /**
     * Constructor
     */
    public RetrieveAssetsByTaskIdTask(Long taskId, AssetDataLoadRequest assetDataLoadRequest, Integer offset, Integer limit) {
        this.taskId = taskId;
        this.assetDataLoadRequest = assetDataLoadRequest;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("jobId", taskId);

    }

    /**
     * Execute the task
     */
    @Override
    protected TaskResult<AssetCollection> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // Negative paging values are rejected before any storage access.
        if (offset < 0) {
            throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Offset should not be less than zero. Offset: "
                    + offset);
        }

        if (limit < 0) {
            throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Limit should not be less than zero. Limit: " + limit);
        }

        log.debug("Retrieving assets processed in the task. Task Id: " + taskId);

        TaskEntity taskEntity = TaskStorageManager.getInstance().getTaskEntity(taskId, request.getStorageContext());

        if (taskEntity == null) {
            throw new BaseTeamsException(ErrorCode.JOBS.ERROR_NON_EXISTENT_TASK, "No task exists for the given id. Task Id: "
                    + taskId);
        }

        // Group ids are collected only when the task has a group; for a task without one the list
        // stays empty and access rests on assignment alone.
        List<Long> userGroupIds = new ArrayList<Long>();

        if (taskEntity.getUserGroupId() != null) {

            // Fetches every group of the session user, so the check below can test the task's
            // group id against them.
            UserGroup usrGroups[] = UserStorageManager.getInstance().retrieveUsersUserGroups(session.getUserId(),
                    request.getStorageContext(), session, null);

            if (usrGroups != null) {
                for (UserGroup userGroup : usrGroups) {
                    userGroupIds.add(userGroup.getId().asLong());
                }
            }

        }

        // Access needs either membership of the task's group or assignment. For a task with no
        // group, contains(null) is false, so the user must be listed in the assigned user ids.
        if (!userGroupIds.contains(taskEntity.getUserGroupId())
                && (taskEntity.getAssignedUserIds() == null || !("," + taskEntity.getAssignedUserIds() + ",").contains(
                        "," + session.getUserId().asString() + ","))) {
            throw new BaseTeamsException(ErrorCode.COMMON.NOT_ACCESSIBLE,
                    "The task is not belongs to the currently logged in user. Task Id: " + taskId);
        }

        // Stays zero when the task has no data or its data holds no asset list, so the summary
        // then reports no items in total.
        Long assetCount = (long) 0;

        List<AssetIdentifier> assetIdList = null;
        List<AssetIdentifier> filteredAssetIds = null;

        String taskDataXml = taskEntity.getTaskData();

        if (taskDataXml != null) {

            JAXBSerializer jaxbSerializer = new JAXBSerializer();
            TaskData taskData = jaxbSerializer.deserializeBean(taskDataXml, TaskData.class);

            assetIdList = taskData.getAssetIds();

            if (assetIdList != null) {

                // Task data without an asset list is skipped and keeps a total of zero.
                assetCount = (long) assetIdList.size();
                // Example with 10 ids: offset 4 and limit 3 gives 4+3=7, which is at most 10, so
                // the page is subList(4,7), three ids; offset 8 and limit 5 gives 13, more than
                // 10, so the last branch returns subList(8,10), two ids; offset 10 or more returns
                // nothing.
                int listSize = assetIdList.size();

                if (offset >= listSize) {
                    // Returns empty list...
                    filteredAssetIds = null;
                } else if (limit == 0) {
                    // Returns entire list...
                    filteredAssetIds = assetIdList.subList(offset, listSize);
                } else if (listSize >= (limit + offset)) {
                    // subList takes an exclusive end index, so this selects exactly limit ids.
                    filteredAssetIds = assetIdList.subList(offset, (limit + offset));
                } else {
                    // Returns the partial list based on the next range of
                    // offsets.
                    filteredAssetIds = assetIdList.subList(offset, listSize);
                }
            }
        }

        List<Asset> assets = new ArrayList<Asset>();

        // Skips the nested task when the page is empty, so an out-of-range offset costs no asset
        // lookup.
        if (filteredAssetIds != null && filteredAssetIds.size() > 0) {

            RetrieveAssetsAndDataTask retrieveAssetsAndDataTask = new RetrieveAssetsAndDataTask(filteredAssetIds
                    .toArray(new AssetIdentifier[0]), assetDataLoadRequest);
            // Runs with the caller's request and session, so assets are read from the same storage
            // context.
            TaskResult<AssetEntity[]> assetEntityResult = retrieveAssetsAndDataTask.execute(request, session);

            AssetEntity assetEntities[] = assetEntityResult.getResultObject();

            if (assetEntities != null) {
                for (AssetEntity assetEntity : assetEntities) {
                    assets.add(assetEntity.getAsset());
                }
            }

        }

        AssetCollection assetCollection = new AssetCollection();
        assetCollection.setAssets(assets);

        CollectionSummary collectionSummary = new CollectionSummary();
        collectionSummary.setOffset(offset);
        collectionSummary.setLimit(limit);
        // Counts the assets the nested task actually returned, not the ids selected for the page.
        collectionSummary.setActualCountOfItems(assets.size());
        // The total is the full size of the task's id list, whatever the paging, so a caller can
        // tell whether more pages remain.
        collectionSummary.setTotalNumberOfItems(assetCount);

        assetCollection.setCollectionSummary(collectionSummary);

        TaskResult<AssetCollection> taskResult = new TaskResult<AssetCollection>();
        taskResult.setResultObject(assetCollection);

        log.trace("<<executeTask()");
        return taskResult;
    }

}
