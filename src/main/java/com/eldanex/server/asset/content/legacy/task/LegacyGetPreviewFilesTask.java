/*
 * Builds a legacy PreviewFiles object for the first asset this task loads. It loads the asset
 * entities and checks preview-view permission unless the request suppresses checks. It then loads
 * the preview rendition entity and, only if one exists, its content bytes. A failing TaskResult
 * from either sub-task is returned as is instead of being thrown. The PreviewFiles holds the asset
 * id string, the content type, the preview bytes (null when there is no preview) and the synopsis.
 */
package com.eldanex.server.asset.content.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadRenditionContentBytesTask;
import com.eldanex.server.asset.content.task.LoadRenditionEntitiesTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.PreviewFiles;

/**
 * LegacyGetPreviewFilesTask loads the preview of a single asset and returns
 * it, together with the asset id, content type and synopsis, as a legacy
 * PreviewFiles object.
 */
public final class LegacyGetPreviewFilesTask extends AssetTask
{
    private final static Log log =
        LogFactory.getLog(LegacyGetPreviewFilesTask.class);

    /**
     * @see AssetTask#AssetTask(AssetIdentifier)
     */
    public LegacyGetPreviewFilesTask(AssetIdentifier assetId)
    {
        super(assetId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
                                     SecuritySession         session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Loads the assets that the permission check and getAssets() below work on.
        super.loadAssetsAndSetAssetIds(request, session);

        if (!request.isPermissionsCheckingSuppressed())
        {
            super.validateAssetsHavePermission(
                "text.securityPolicy.permission.PreviewViewPermission");
        }
        else
        {
            log.debug("Suppressing permission check.");
        }

        // Only the first loaded asset is used, matching the single AssetIdentifier passed to the
        // constructor.
        AssetEntity asset = super.getAssets()[0];

        // Load minimal information about this asset, specifically the preview
        // entity.

        TaskResult result =
            new LoadRenditionEntitiesTask(asset.asArray(),
                                          false, true, true).execute(request, session);
        if (!result.isResultSuccessful())
        {
            log.warn("Unable to load preview data");
            return result;
        }

        // Load content data for the preview.  Keep in mind the preview may
        // be null, and that is ok.

        ContentInfoEntity previewEntity = asset.getPreviewEntity();
        // The content-bytes load runs only when the entity load attached a preview entity. An
        // asset with no preview still yields a PreviewFiles, with null bytes.
        if (previewEntity != null)
        {
            result = new LoadRenditionContentBytesTask(asset.asArray(),
                                                       false, true, null).execute(request, session);
            if (!result.isResultSuccessful())
            {
                log.warn("Unable to load preview data");
                return result;
            }
        }
        else
        {
            log.debug("No preview entity found.");
        }

        byte[] previewBytes = previewEntity == null
                            ? null
                            : previewEntity.getContentInfo().getContentBytes();

        PreviewFiles prev = new PreviewFiles(asset.getAsset().getAssetId().asString(),
                                             asset.getAsset().getContentType(),
                                             previewBytes,
                                             asset.getSynopsis());
        // A new result replaces the sub-task result, so the caller receives only the PreviewFiles
        // object.
        result = new TaskResult<PreviewFiles>();
        result.setResultObject(prev);

        log.trace("<<executeTask()");

        return result;
    }
}
