/*
 * Removes one kind of rendition (thumbnail, preview, PDF rendition or 3D rendition) from a single
 * asset. validateRequestAndParameters requires both the asset id and the rendition type.
 * executeTask then retrieves the asset, checks content-edit permission, and clears the matching
 * content id on the entity. It saves the entity and only then deletes the content the cleared id
 * pointed to. The result is true once a content id was cleared, even if the later content deletion
 * fails, and false when the type matches none of the four or the asset has no such rendition.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveAssetRenditionTask extends AssetTask<Boolean>
{
    private static final Log log = LogFactory.getLog(RemoveAssetRenditionTask.class);

    private String _renditionType;
    private AssetIdentifier _assetId;

    public RemoveAssetRenditionTask(AssetIdentifier assetId, String renditionType)
    {
        _assetId = assetId;
        _renditionType = renditionType;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Asset Id", _assetId);
        super.assertParameterNotNull("Rendition Type", _renditionType);
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>delete Existing Renditions");
        // The asset is retrieved by a new identifier built from the string form of the stored id.
        TaskResult<AssetEntity> result = new RetrieveAssetTask(new AssetIdentifier(_assetId.asString()), true).execute(request, session);
        AssetEntity assetEntity = result.getResultObject();
        TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();
        List<AssetEntity> assetIdList = new ArrayList<AssetEntity>();
        assetIdList.add(assetEntity);
        // The retrieved asset is registered with the base task so that the permission check on the
        // next line applies to it.
        super.setAssets(assetIdList);
        super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
        List<TeamsIdentifier> renditionsToRemoveList = new ArrayList<TeamsIdentifier>();
        // Types are compared ignoring case. Since the four names differ, at most one block can
        // match; an unknown type leaves the list empty and the result false.
        if (_renditionType.equalsIgnoreCase("THUMBNAIL") && assetEntity.getThumbnailContentId() != null)
        {
            renditionsToRemoveList.add(assetEntity.getThumbnailContentId());
            assetEntity.setThumbnailContentId(null);
        }
        if (_renditionType.equalsIgnoreCase("PREVIEW") && assetEntity.getPreviewContentId() != null)
        {
            renditionsToRemoveList.add(assetEntity.getPreviewContentId());
            assetEntity.setPreviewContentId(null);
        }
        if (_renditionType.equalsIgnoreCase("PDFRENDITION") && assetEntity.getPdfPreviewContentId() != null)
        {
            renditionsToRemoveList.add(assetEntity.getPdfPreviewContentId());
            assetEntity.setPdfPreviewContentId(null);
        }
        if (_renditionType.equalsIgnoreCase("3DRENDITION") && assetEntity.getPreviewThreeDContentId() != null)
        {
            renditionsToRemoveList.add(assetEntity.getPreviewThreeDContentId());
            assetEntity.setPreviewThreeDContentId(null);
        }
        if (!renditionsToRemoveList.isEmpty())
        {
            // The asset is saved without the content reference before any content is deleted, so a
            // failed deletion below cannot leave the asset pointing at removed content.
            AssetEntityStorageManager.getInstance().updateAssets(assetEntity.asArray(), request.getStorageContext(), session);
            // True is set before deletion is tried and is not changed by any failure that follows.
            resultBoolean.setResultObject(true);
            BaseTeamsException bte = null;
            try
            {
                TeamsIdentifier[] renditionsToRemove = renditionsToRemoveList.toArray(new TeamsIdentifier[renditionsToRemoveList.size()]);
                // A null or empty map means there is no content record to delete, and the task
                // still returns true.
                Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(renditionsToRemove, request.getStorageContext());
                if (map != null && !map.isEmpty())
                {
                    ContentInfoEntity[] infos = map.values().toArray(new ContentInfoEntity[map.size()]);
                    log.debug("Deleting content for thumbnail...");
                    DeleteContentTask deleteContentTask = new DeleteContentTask(infos, assetEntity.getContentDataRequest(), false);
                    deleteContentTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
                    TaskResult deleteResult = deleteContentTask.execute(request, session);
                    // An unsuccessful delete result is only logged and does not change the task
                    // result.
                    if (!deleteResult.isResultSuccessful())
                    {
                        log.warn("Unable to remove content files...");
                    }
                }
            }
            catch (BaseTeamsException e)
            {
                bte = e;
            }
            catch (Throwable t)
            {
                // Any other failure is wrapped so that one warning path below logs it. Nothing is
                // rethrown, so content deletion errors never fail the task.
                bte = new BaseTeamsException("ComponentMsg65541", "unknown error occurred", t);
            }
            if (bte != null)
            {
                log.warn("Unable to remove content info...", bte);
            }
        }
        else
        {
            log.info("Cannot delete rendition type : " + _renditionType + " for asset : " + assetEntity.getAsset().getAssetId());
            // False tells the caller nothing was removed, either because the type was not
            // recognised or because the asset had no content id for it.
            resultBoolean.setResultObject(false);
        }

        log.debug(">>>executeTask");
        return resultBoolean;
    }
}
