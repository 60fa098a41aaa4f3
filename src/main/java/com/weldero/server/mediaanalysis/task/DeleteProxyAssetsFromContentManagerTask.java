/*
 * Deletes an asset's proxy content from the content manager named by the MEDIAANALYSIS
 * CONTENT_MANAGER_ID setting. It resolves that setting to content manager info and looks up the
 * asset's proxy content. It then reloads that content with storage attributes to learn its path.
 * Finally it asks the content manager to delete an entry addressed only by that path's file name.
 * When no proxy content is found nothing is deleted and the task returns normally.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.server.content.task.RetrieveContentManagerInfoMapTask;
import com.eldanex.server.content.task.RetrieveContentManagerTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteProxyAssetsFromContentManagerTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(DeleteProxyAssetsFromContentManagerTask.class);
    /**
     * Required; validation rejects null.
     */
    private AssetIdentifier assetId;

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("assetId", assetId);
    }

    public DeleteProxyAssetsFromContentManagerTask(AssetIdentifier assetId) {
        this.assetId = assetId;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>DeleteProxyAssetsInContentManagerTask");
        // Read on every execute; a blank value aborts before any lookup.
        String contentManagerId = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "CONTENT_MANAGER_ID");
        if (StringUtils.isBlank(contentManagerId)) {
            throw new BaseTeamsException("Content Manager Id not configured", "Content Manager Id not configured");
        }
        // The map is keyed by content manager identifier, and the same configured id selects the
        // entry below.
        Map<TeamsIdentifier, ContentManagerInfo> contentManagerInfo =
                (new RetrieveContentManagerInfoMapTask(new TeamsIdentifier(contentManagerId))).execute(
                        request, session).getResultObject();
        ContentDataRequest contentDataRequest = new ContentDataRequest();
        // Makes the reloaded content info carry storage attributes; the same request is passed to
        // deleteContent.
        contentDataRequest.setLoadStorageAttributes(true);
        ContentInfo srcContentInfo = null;
        EldanexContentManager contentManager = null;
        srcContentInfo = (ContentInfo) (new GetProxyContentForVideoAssetTask(this.assetId, false)).execute(request, session).getResultObject();
        // A null proxy lookup result skips all deletion work and ends in an empty result.
        if (srcContentInfo != null) {
            srcContentInfo = (new RetrieveContentInfoAndDataTask(srcContentInfo.getId(), ContentData.ContentDataSource.NO_CONTENT, null,
                    contentDataRequest)).execute(request, session).getResultObject();
            // Only the last path segment is kept, e.g. "a/b/clip_proxy.mp4" gives
            // "clip_proxy.mp4", used as both file name and path of the content to delete.
            String fileName = FilenameUtils.getName(srcContentInfo.getContentPath());
            ContentInfo contentInfo = new ContentInfo();
            contentInfo.setContentFileName(fileName);
            contentInfo.setContentPath(fileName);
            contentInfo.setContentKind("OTHER");
            // The content manager is fetched by the id held in the info map entry for the
            // configured identifier.
            contentManager =
                    (new RetrieveContentManagerTask(
                            (contentManagerInfo.get(new TeamsIdentifier(contentManagerId))).getId())).execute(request, session).getResultObject();
            ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
            // IOException is wrapped in BaseTeamsException with the store-content-failed message
            // key; other exceptions propagate unchanged, and the notifier logs whatever reaches
            // it.
            try {
                contentManager.deleteContent(contentInfo, contentDataRequest, resources);
                log.info("Content Deleted sucessfully from Content Manager: " + this.assetId);
            } catch (IOException e) {
                throw new BaseTeamsException("message.error.content.store-content-failed", "io error: " + e, e);
            }
        }
        log.debug("<<<DeleteProxyAssetsInContentManagerTask");
        // The result is empty whether or not anything was deleted.
        return new TaskResult();
    }
}
