/*
 * Clears a container asset's thumbnail and preview references and then deletes the content behind
 * them. The asset is loaded with RetrieveAssetTask and its non-null rendition ids are collected.
 * The asset is stored with both ids set to null, and the content info entities for those ids are
 * looked up and passed to DeleteContentTask. The result is true when at least one rendition id was
 * present and false otherwise. Failures while deleting content are only logged, so the cleared
 * asset record and the true result stand.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task used for deleting/removing thumbnail and video preview associated to container.
 * It will set thumbnail_id and preview_id of the container-asset as <code>null</code>
 * 
 * 
 */
public class RemoveContainerRenditionsTask extends TeamsTask<Boolean>
{
   private TeamsIdentifier     _containerId;
   private static final Log    log = LogFactory.getLog(RemoveContainerRenditionsTask.class);

   public RemoveContainerRenditionsTask(TeamsIdentifier containerId)
   {
      this._containerId = containerId;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com
    * .eldanex.server.common.task.TaskRequest,
    * com.eldanex.security.SecuritySession)
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      super.assertParameterNotNull("Container Id", this._containerId);
   }

   @Override
   protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      log.debug(">>delete Existing Renditions");
      TaskResult<AssetEntity> result = new RetrieveAssetTask(new AssetIdentifier(_containerId
               .asString()), true).execute(request, session);
      AssetEntity assetEntity = result.getResultObject();

      TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();

      List<TeamsIdentifier> renditionsToRemoveList = new ArrayList<TeamsIdentifier>();
      // Only ids that are set are collected, so the list holds zero, one or two entries.
      if (assetEntity.getThumbnailObjectId() != null)
      {
         renditionsToRemoveList.add(assetEntity.getThumbnailObjectId());
      }
      if (assetEntity.getPreviewContentId() != null)
      {
         renditionsToRemoveList.add(assetEntity.getPreviewContentId());
      }
      if (!renditionsToRemoveList.isEmpty())
      {
         // Both references are nulled even if only one was set, which is harmless because the
         // other was already null.
         assetEntity.setThumbnailObjectId(null);
         assetEntity.setPreviewContentId(null);
         // The asset record is updated before any content is deleted, so a later deletion failure
         // leaves no reference pointing at the content.
         AssetEntityStorageManager.getInstance().updateAssets(assetEntity.asArray(),
                  request.getStorageContext(), session);

         // The result is set before deletion so that deletion problems, which are logged and not
         // rethrown, cannot change it.
         resultBoolean.setResultObject(true);

         // actual file deletion
         BaseTeamsException bte = null;
         try
         {
            TeamsIdentifier[] renditionsToRemove = renditionsToRemoveList
                     .toArray(new TeamsIdentifier[renditionsToRemoveList.size()]);
            Map<TeamsIdentifier,ContentInfoEntity> map = ContentInfoEntityStorageManager
                     .getInstance().retrieveContentInfoEntitiesById(renditionsToRemove,
                              request.getStorageContext());

            // Ids with no content info entry are skipped, and when the map is null or empty
            // nothing is deleted.
            if ((map != null) && !map.isEmpty())
            {
               ContentInfoEntity[] infos = map.values().toArray(new ContentInfoEntity[map.size()]);
               log.debug("Deleting content for thumbnail...");
               TaskResult deleteResult = new DeleteContentTask(infos, assetEntity
                        .getContentDataRequest(), true).execute(request, session);

               // An unsuccessful deletion result is only logged as a warning.
               if (!deleteResult.isResultSuccessful())
               {
                  log.warn("Unable to remove content files...");
               }
            }

         }
         catch (BaseTeamsException e)
         {
            // capture exception and log it below
            bte = e;
         }
         catch (Throwable t)
         {
            // Wrap other errors into a BaseTeamsException
            bte = new BaseTeamsException("ComponentMsg65541", "unknown error occurred", t);
         }

         // Both task exceptions and wrapped unexpected throwables end here as a logged warning and
         // never propagate to the caller.
         if (bte != null)
         {
            log.warn("Unable to remove content info...", bte);
         }

      }
      else
      {
         // With no thumbnail or preview set, the asset is neither updated nor written, and false
         // is returned.
         resultBoolean.setResultObject(false);
      }

      log.debug(">>>executeTask");

      return resultBoolean;
   }

}
