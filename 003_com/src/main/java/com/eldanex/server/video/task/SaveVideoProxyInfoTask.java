/*
 * Gives a video asset a preview content record when it has exactly one video proxy. It copies the
 * supplied content info entity under the PREVIEW label, then points the asset's preview content id
 * and preview entity at the copy and writes the asset back. executeTask first loads the assets,
 * checks they are locked and, unless the request suppresses it, checks the content edit
 * permission. Only after those checks does it count proxies or copy anything. The loaded asset
 * entity is kept in a field, so the copy step, the asset update and the failure log all work on
 * the same object.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.CopyContentInfoTask;
import com.eldanex.server.video.entity.VideoProxyInfoStorageManager;
import com.eldanex.video.VideoData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoProxyInfoTask extends AssetTask
{
      /**
       * Source of the preview copy. It must be non-null, which validateRequestAndParameters
       * asserts before execution.
       */
      private ContentInfoEntity _contentInfoEntity;
      private VideoData _videoData;
    
      // Constructor
      public SaveVideoProxyInfoTask(AssetIdentifier videoAssetId, VideoData videoData, ContentInfoEntity videoContentInfoEntity)
      {
          // Only the id is passed up here. The entity itself is loaded later by
          // loadAssetsAndSetAssetIds inside executeTask.
          super(videoAssetId);
          _videoData = videoData;
          _contentInfoEntity = videoContentInfoEntity;
       }
    
    
      // Constructor
      public SaveVideoProxyInfoTask(AssetEntity videoAssetEntity, VideoData videoData, ContentInfoEntity videoContentInfoEntity)
      {
          // Wraps the single entity in an array for the AssetTask constructor. executeTask still
          // reads the asset back through getAssets.
          super(videoAssetEntity.asArray());
          _videoData = videoData;
          _contentInfoEntity = videoContentInfoEntity;
      }
      
    
      private static final Log log = LogFactory.getLog(SaveVideoProxyInfoTask.class);
      
      /**
       * Set from the first loaded asset in executeTask, so it is null before execution. It is the
       * object whose preview fields are changed and then stored.
       */
      private AssetEntity _videoAssetEntity;
      // Task Execution
      protected TaskResult executeTask(TaskRequest request, SecuritySession session)
          throws BaseTeamsException
      {
          log.trace(">>>executeTask");

          TaskResult result = null;
          
          // Fetch all assets and validate permissions.
          super.loadAssetsAndSetAssetIds(request, true, session);
          // The lock check runs before the permission check, so an unlocked asset fails even when
          // permission checking is suppressed.
          super.validateAssetsAreLocked(super.getAssets(), session);
                  
          if (!request.isPermissionsCheckingSuppressed())
          {
              super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
          }
          else

          {
            log.debug("Suppressing permissions check.");
          }

          // Only the first asset is used. Each constructor supplies a single asset.
          _videoAssetEntity = super.getAssets()[0];
                  
          try
          {
            /** Count the existing video proxies. */
            int videoProxyCount = VideoProxyInfoStorageManager.getInstance().retrieveVideoProxyCount(_videoAssetEntity, request.getStorageContext());

            /** 
             * Set preview when there is only one video proxy.  
             */
            if (videoProxyCount == 1)
            {
                log.info("Creating additional record to handle preview...");
                /** Create additional content info entity record for preview. */
                CopyContentInfoTask copyContentInfoTask = new CopyContentInfoTask(_contentInfoEntity, "PREVIEW");
                // Runs the copy as a child task with the same request and session as this task.
                result = copyContentInfoTask.execute(request, session);  
                if (!result.isResultSuccessful())
                {
                    log.error("Copy content info entity failed.");
                    throw new BaseTeamsException("message.error.content.copy-content-info-failed",
                            "Unable to copy content entity info");
                }
                else
                {
                    // The cast relies on the copy task returning the new ContentInfoEntity as its
                    // result object.
                    ContentInfoEntity newContentInfoEntity = (ContentInfoEntity) result.getResultObject();
                    ContentInfo newContentInfo = newContentInfoEntity.getContentInfo(); 
                    // Both the preview id and the preview entity are set before the asset is
                    // written back by updateAssets below.
                    _videoAssetEntity.setPreviewContentId(newContentInfo.getId());
                    _videoAssetEntity.setPreviewEntity(newContentInfoEntity);
                }
                /** Update asset. */
                AssetEntityStorageManager.getInstance().updateAssets(_videoAssetEntity.asArray(), request.getStorageContext(), session);
                log.info("Created additional record to handle preview.");
            }
            
            log.info("Save Video Proxy Info successful.");
          } 
          catch (BaseTeamsException e)
          {
              // Any BaseTeamsException from counting, copying or updating is logged with the asset
              // and rethrown unchanged.
              StringBuilder builder = new StringBuilder();
              builder.append("Save proxy info failed for video asset [").append(_videoAssetEntity).append("].");
              log.error(builder.toString(), e);
              throw e;
          }
          
          log.trace("<<<executeTask");
          // Returns a fresh TaskResult, not the copy task's result. A proxy count other than 1
          // also reaches here, with the asset left unchanged.
          return new TaskResult();
      }
 
    
      // Task Validation
      protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
          throws BaseTeamsException
      {
          // Only the two constructor arguments are checked here. The asset's lock and permission
          // are checked in executeTask.
          assertParameterNotNull("Video Data", _videoData);
          assertParameterNotNull("Video Content Info", _contentInfoEntity);
      }
}
