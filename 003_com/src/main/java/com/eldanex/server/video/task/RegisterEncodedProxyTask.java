/*
 * Registers an already encoded proxy file for a video asset by running a chain of subtasks with
 * the same request and session. The task loads its single asset, checks that it is locked, and
 * stores the file as new supporting content. The content id generated here then drives assignment
 * to the asset, proxy metadata, proxy info and registration of location, mime type and offset.
 * Each subtask's result is checked in turn, and the first unsuccessful one is returned as is. Only
 * a thrown BaseTeamsException triggers deletion of content already stored, after which the
 * exception is rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.AssignContentTask;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.video.VideoData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Goal: Updates Video asset with encoded proxy location for the given asset id.
 *
 */
public class RegisterEncodedProxyTask extends AssetTask {

   private static final Log log = LogFactory.getLog(RegisterEncodedProxyTask.class);

   private AssetIdentifier _videoAssetId;
   /**
    * Set in executeTask from the first loaded asset; the store, assign and metadata subtasks take
    * it instead of working from the id.
    */
   private AssetEntity _videoAssetEntity;
   private VideoData _videoData;
   /**
    * Copied into ContentData.setTempFile, so when true the source file is handed to the store step
    * flagged as temporary.
    */
   private boolean _deleteOriginal;

   private static final TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");

   /**
    * Passes the id to AssetTask so loadAssetsAndSetAssetIds can load it later; nothing is checked
    * here, and validateRequestAndParameters rejects a null id or null data.
    */
   public RegisterEncodedProxyTask(AssetIdentifier videoAssetId, VideoData videoData, boolean deleteOriginal) {
      super(videoAssetId);
      _videoAssetId = videoAssetId;
      _videoData = videoData;
      _deleteOriginal = deleteOriginal;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.trace(">>>executeTask");
      TaskResult result = null;
      List<ContentInfoEntity> contentInfoEntities = null;

      // Must run before getAssets; the loaded assets must then be locked, so the caller holds the
      // lock on the video asset before executing.
      super.loadAssetsAndSetAssetIds(request, true, session);

      super.validateAssetsAreLocked(super.getAssets(), session);

      // Only the first loaded asset is used, and the constructor supplies exactly one id.
      _videoAssetEntity = super.getAssets()[0];

      try {

         // store proxy content
         ContentInfo contentInfo = new ContentInfo();

         // The content manager id comes from the IMPORT/SERVER preference, with the filesystem
         // manager id passed as the fallback argument.
         String contentManagerId = Preferences.getPreference("IMPORT",
                 "SERVER", "VIDEO_PROXY_CONTENT_MANAGER_ID",
                 "ELDANEX.CONTENT.FILESYSTEM");
         contentInfo.setContentManagerId(new TeamsIdentifier(contentManagerId));
         contentInfo.setContentKind("SUPPORTING");
         String contentFilePath = _videoData.getDigitalEssenceLocation();
         String contentFilename = _videoData.getDigitalEssenceName();
         contentInfo.setContentPath(contentFilePath);
         contentInfo.setName(contentFilename);
         contentInfo.setMimeType(_videoData.getMimeType());
         // The source file is the essence location joined with the essence name, and the same pair
         // is recorded as the content's path and name.
         File file = new File(contentFilePath, contentFilename);
         ContentData contentData = new ContentData();
         contentData.setFile(file);
         contentData.setTempFile(_deleteOriginal);
         contentInfo.setContentData(contentData);
         // A fresh id is generated before storing because the stored file name and every later
         // step (assignment, proxy metadata, registration) key on it.
         contentInfo.setId(TeamsIdUtil.generateUniqueId());
         
         // Builds the stored file name as id + "_proxy" + optional extension; for id ABC and name
         // clip.mp4 this gives ABC_proxy.mp4, while a name without an extension, such as clip,
         // gives ABC_proxy.
         String ext = FilenameUtils.getExtension(contentFilename);
         StringBuilder nameBuilder = new StringBuilder(100);
         nameBuilder.append(contentInfo.getId().asString());
         nameBuilder.append("_");
         nameBuilder.append("proxy");         
         if (ext != null && ext.length() > 0)
         {
        	 nameBuilder.append(".").append(ext);
         }
         contentInfo.setContentFileName(nameBuilder.toString());

         StoreNewContentTask storeNewContentTask = new StoreNewContentTask(new ContentInfo[] { contentInfo }, null);
         result = storeNewContentTask.execute(request, session);
         // contentInfoEntities is still null at this point, so returning here involves no
         // rollback.
         if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder("Failed to store content for video asset [");
            builder.append(_videoAssetEntity.getEntityId());
            builder.append("].");
            log.error(builder.toString());
            log.trace("<<<executeTask");
            return result;
         } else {
            log.info("Save proxy content successful.");
         }
         // Once this list is set, the catch block deletes the stored content; the store result
         // object is cast to a list of ContentInfoEntity, and its first element feeds
         // SaveVideoProxyInfoTask.
         contentInfoEntities = (List<ContentInfoEntity>) result.getResultObject();
         ContentInfoEntity contentInfoEntity = (ContentInfoEntity) contentInfoEntities.get(0);

         // Assign content to asset
         Collection<TeamsIdentifier> supportingContentIds = new ArrayList();
         // The proxy is assigned only as supporting content; the second argument of
         // AssignContentTask is passed as null.
         supportingContentIds.add(contentInfo.getId());
         AssignContentTask assignContentTask =
                 new AssignContentTask(_videoAssetEntity.getEntityId(), null, supportingContentIds);
         result = assignContentTask.execute(request, session);
         // An unsuccessful result from here on is returned without deleting the stored content;
         // deletion happens only in the catch block below.
         if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder("Failed to asset content to video asset [");
            builder.append(_videoAssetEntity.getEntityId());
            builder.append("].");
            log.error(builder.toString());
            log.trace("<<<executeTask");
            return result;
         } else {
            log.info("Assign content to asset successful.");
         }

         // save video_proxies metadata
         SaveVideoProxyMetadataTask saveVideoProxyMetadataTask =
                 new SaveVideoProxyMetadataTask(_videoAssetEntity, _videoData,
                 contentInfo.getId());
         result = saveVideoProxyMetadataTask.execute(request, session);
         if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder("Failed to save proxy video metadata for video asset [");
            builder.append(_videoAssetEntity.getEntityId());
            builder.append("].");
            log.error(builder.toString());
            log.trace("<<<executeTask");
            return result;
         } else {
            log.info("Save proxy metadata successful.");
         }

         SaveVideoProxyInfoTask saveVideoProxyInfoTask =
                 new SaveVideoProxyInfoTask(_videoAssetEntity, _videoData, contentInfoEntity);
         result = saveVideoProxyInfoTask.execute(request, session);
         if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder("Failed to save proxy info for video asset [");
            builder.append(_videoAssetId);
            builder.append("].");
            log.error(builder.toString());
            log.trace("<<<executeTask");
            return result;
         } else {
            log.info("Save proxy info successful.");
         }

         // save video urls
         RegisterVideoProxyInfoTask registerVideoProxyInfoTask =
                 new RegisterVideoProxyInfoTask(_videoAssetId, _videoData, contentInfo);
         // Registration is given the asset id, so this subtask loads the asset again and repeats
         // the lock check.
         result = registerVideoProxyInfoTask.execute(request, session);
         if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder("Failed to register proxy video info for video asset [");
            builder.append(_videoAssetId);
            builder.append("].");
            log.error(builder.toString());
            log.trace("<<<executeTask");
            return result;
         }
      } catch (BaseTeamsException e) {
         StringBuilder builder = new StringBuilder("Register encoded proxy failed for video asset [");
         builder.append(_videoAssetId);
         builder.append("].");
         log.error(builder.toString(), e);

         // role back any thing that may have been saved
         if (contentInfoEntities != null) {
            // Deletes the stored content entities; assignment and metadata written by later
            // subtasks are not undone here.
            rollbackContent(request, session, (ContentInfoEntity[]) (ContentInfoEntity[]) contentInfoEntities.toArray(new ContentInfoEntity[contentInfoEntities.size()]));
         }
         // Rethrown after the rollback so the caller still sees the original failure.
         throw e;
      }
      log.trace("<<<executeTask");
      return result;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      // Only the id and the data are checked; _deleteOriginal is a primitive with no null case.
      this.assertParameterNotNull("Video Asset ID", _videoAssetId);
      this.assertParameterNotNull("Video Data", _videoData);
   }

   /**
    * Deletes through DeleteContentTask with true as its third argument; a failed delete is only
    * logged as a warning and does not replace the exception being handled.
    */
   private void rollbackContent(TaskRequest request, SecuritySession session, ContentInfoEntity[] contentInfoEntities) throws BaseTeamsException {
      log.trace(">>rollbackContent()");
      log.debug("Deleting content for proxy...");
      DeleteContentTask deleteContentTask =
              new DeleteContentTask(contentInfoEntities, null, true);
      TaskResult deleteResult = deleteContentTask.execute(request, session);
      if (!deleteResult.isResultSuccessful()) {
         log.warn("Unable to remove proxy content file...");
      }
      log.trace("<<rollbackContent()");
   }
}
