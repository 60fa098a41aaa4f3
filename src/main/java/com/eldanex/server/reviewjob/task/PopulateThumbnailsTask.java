/*
 * Shared flow for attaching thumbnails to objects that refer to an asset by original id.
 * executeTask asks the subclass for the original ids and fetches all their versions in one batch.
 * For each id it takes the first version not marked DELETED, keeps only versions that have a
 * thumbnail content id and grant SummaryViewPermission, loads their content info entities, and
 * passes both maps to the subclass's assignThumbnails. The result is always an empty Void result;
 * the task returns early whenever a stage leaves nothing to process.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PopulateThumbnailsTask extends TeamsTask<Void>
{

    /**
     * The log.
     */
    private static final Log log = LogFactory
            .getLog(PopulateThumbnailsTask.class);

    @SuppressWarnings("unchecked")
	@Override
    protected TaskResult<Void> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>executeTask()");

        TaskResult<Void> taskResult = new TaskResult<Void>();

        // Generate the list of original ids to fetch the versions
        List<TeamsIdentifier> originalIdList = generateOriginalIdList();
       if (originalIdList != null && !originalIdList.isEmpty())
       {

           // Fetch the versions
           BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(
                   originalIdList);
           TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask
                   .execute(request, session);

           Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult
                   .getResultObject();

           // Grab the first non-deleted version of each original id
           List<AssetEntity> selectedEntityList = new ArrayList<AssetEntity>();
           // "First" follows the order of each version list as returned by the batch task; only
           // one version per original id is selected.
           for (List<AssetEntity> versionList : versionMap.values())
           {
               if (versionList != null)
               {
                   for (AssetEntity entity : versionList)
                   {
                       String contentState = entity.getContentState();
                       // A null content state counts as not deleted, so that version can be
                       // selected.
                       if (contentState != null
                               && "DELETED".equals(contentState))
                       {
                           // Only deleted content is skipped
                           continue;
                       }
                       else
                       {
                           selectedEntityList.add(entity);
                           break;
                       }
                   }
               }
           }

           // When every version is deleted or missing there is nothing to check, so the task
           // returns without calling assignThumbnails.
           if (selectedEntityList.isEmpty())
           {
               return taskResult;
           }

           // Make sure the user has the correct permissions to see it
           AssetIdentifier[] assetIds = AssetEntityUtil
                   .getIdsFromAssetEntityCollection(selectedEntityList);
           AssetIdMap<AccessControlDescriptor> assetSecDescriptorMap = AssetEntityStorageManager
                   .getInstance().getAssetSecDescriptorMap(assetIds, session,
                           request.getStorageContext());

           // We should now have our final result, which is a list of entity
           // objects and their corresponding permissions
           // First we read in the permissions
           Map<TeamsIdentifier, AssetEntity> thumbContentIdAssetEntityMap = new HashMap<TeamsIdentifier, AssetEntity>();
           // Selected versions without a thumbnail content id are dropped here, even if they have
           // permission.
           for (AssetEntity selectedEntity : selectedEntityList)
           {
               // Only add the thumbnail if we have one
               if (selectedEntity.getThumbnailContentId() != null)
               {
                   // Fetch it's permissions
                   AccessControlDescriptor acd = assetSecDescriptorMap
                           .getAssociatedObjectForAssetId(selectedEntity
                                   .getAsset().getAssetId());

                   // The map is keyed by thumbnail content id, so if two selected versions share
                   // one, the later version replaces the earlier.
                   if (acd.hasPermission("text.securityPolicy.permission.SummaryViewPermission"))
                   {
                       // Permission found... use this thumbnail
                       thumbContentIdAssetEntityMap.put(
                               selectedEntity.getThumbnailContentId(),
                               selectedEntity);
                   }
               }
           }

           if (thumbContentIdAssetEntityMap.isEmpty())
           {
               return taskResult;
           }

           // Now lets fetch the actual content
           TeamsIdentifier[] contentIds = thumbContentIdAssetEntityMap
                   .keySet().toArray(
                           new TeamsIdentifier[thumbContentIdAssetEntityMap
                                   .size()]);
           Map<TeamsIdentifier, ContentInfoEntity> contentIdEntityMap = ContentInfoEntityStorageManager
                   .getInstance().retrieveContentInfoEntitiesById(contentIds,
                           request.getStorageContext());

           // Both maps share the thumbnail content id as key, which lets the subclass link each
           // content entry to its asset entity.
           assignThumbnails(contentIdEntityMap, thumbContentIdAssetEntityMap);
           log.trace("<<executeTask()");
       }

        return taskResult;
    }

    /**
     * Called first in executeTask; returning null or an empty list skips all retrieval and
     * assignThumbnails.
     */
    protected abstract List<TeamsIdentifier> generateOriginalIdList();
    /**
     * Called only when at least one version with a permitted thumbnail remains; contentIdEntityMap
     * may lack entries for some keys of the other map.
     */
    protected abstract void assignThumbnails(
            Map<TeamsIdentifier, ContentInfoEntity> contentIdEntityMap,
            Map<TeamsIdentifier, AssetEntity> thumbContentIdAssetEntityMap);


}
