/*
 * Removes the proxy content of a video asset. It gets the asset's proxy ids from
 * VideoAssetStorageManager and loads the content info entity for each id. It then deletes the
 * content assignment entities for all those ids in one call. Finally it hands the loaded entities
 * to a DeleteContentTask that runs with the same request and session. The two-argument
 * constructor's flag is passed to the proxy id lookup; the one-argument constructor leaves it
 * false.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteProxyContentForVideoAssetTask extends TeamsTask
{

    private static final Log log = LogFactory.getLog(DeleteProxyContentForVideoAssetTask.class);

    private AssetIdentifier _assetId = null;

    private boolean _deleteAllProxies = false;

    public DeleteProxyContentForVideoAssetTask(AssetIdentifier videoAssetId)
    {
        _assetId = videoAssetId;
    }

    public DeleteProxyContentForVideoAssetTask(AssetIdentifier videoAssetId, boolean deleteAllProxies)
    {
        _assetId = videoAssetId;
        _deleteAllProxies = deleteAllProxies;
    }

    /**
     * No parameter is checked, so a null asset id reaches the proxy id lookup unchanged.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //Nothing to do here
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>DeleteProxyContentForVideoAsset");

        TaskResult result = new TaskResult();

        List<TeamsIdentifier> proxyIds = VideoAssetStorageManager.getInstance().getProxyIdsForVideoAsset(
                _assetId, _deleteAllProxies, request.getStorageContext());

        // A null or empty id list ends the task early with a null result object, and nothing is
        // deleted.
        if (proxyIds == null || proxyIds.size() == 0)
        {
            result.setResultObject(null);
            return result;
        }

        List<ContentInfoEntity> contentEntityList = new ArrayList<ContentInfoEntity>();

        ContentInfoEntity infoEntity = null;

        // All entities are read before any deletion starts, and the list keeps the order of
        // proxyIds; each retrieved value is added as returned.
        for (TeamsIdentifier proxyId : proxyIds)
        {
            infoEntity = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(
                    proxyId, request.getStorageContext());
            contentEntityList.add(infoEntity);
        }

        // Assignments for every proxy id are removed before the content itself is deleted by the
        // nested task below.
        ContentInfoEntityStorageManager.getInstance().deleteAllContentAssignementEntities(
                proxyIds, request.getStorageContext());

        // The array is sized to the list, so it holds exactly one entry per proxy id; a fresh
        // ContentDataRequest and true go along as the other arguments.
        DeleteContentTask deleteTask = new DeleteContentTask(contentEntityList
                .toArray(new ContentInfoEntity[contentEntityList.size()]), new ContentDataRequest(),
                true);

        deleteTask.setIgnoreSharedThumbnailAndPreviewCheck(true);

        // The nested task runs with this task's own request and session rather than new ones.
        deleteTask.execute(request, session);

        log.trace("<<DeleteProxyContentForVideoAsset");

        // On this path the result object is never set, so callers receive the TaskResult as
        // created.
        return result;
    }
}
