/*
 * Writes a video proxy's location, mime type and playback offset as metadata on one locked video
 * asset. The location is the content path of the supplied ContentInfo with backslashes turned into
 * forward slashes, while the mime type and offset come from the VideoData. The three fields go to
 * SaveMetadataTask in one collection. An unsuccessful save becomes a BaseTeamsException, which the
 * catch block logs and rethrows. A second branch, which inserts a VideoProxy row, runs only when
 * _doSupportLegacy is true.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.entity.VideoProxyInfoStorageManager;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Goal: Assign video proxies metadata to asset.
 *
 */
public class RegisterVideoProxyInfoTask extends AssetTask {

   private AssetIdentifier _videoAssetId;
   private AssetEntity _videoAssetEntity;
   private VideoData _videoData;
   private ContentInfo _contentInfo;
   /**
    * Both constructors set this to false, and nothing in the class assigns it otherwise, so the
    * VideoProxy insert branch below is not taken.
    */
   private boolean _doSupportLegacy;
   private static final Log log = LogFactory.getLog(RegisterVideoProxyInfoTask.class);

   public RegisterVideoProxyInfoTask(AssetIdentifier videoAssetId, VideoData videoData, ContentInfo contentInfo) {
      super(videoAssetId);
      _videoAssetId = videoAssetId;
      _videoData = videoData;
      _contentInfo = contentInfo;
      _doSupportLegacy = false;
   }

   /**
    * Builds the task from an entity instead of an id; _videoAssetId is not assigned on this path,
    * so the log and error messages print it as null.
    */
   public RegisterVideoProxyInfoTask(AssetEntity videoAssetEntity, VideoData videoData, ContentInfo contentInfo) {
      super(videoAssetEntity.asArray());
      _videoData = videoData;
      _contentInfo = contentInfo;
      _doSupportLegacy = false;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      this.assertParameterNotNull("Video Data", _videoData);
      this.assertParameterNotNull("Video Content Info", _contentInfo);
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.trace(">>RegisterVideoProxyInfoTask");
      TaskResult result = new TaskResult();

      // Loads the asset given to the constructor and requires the caller to have locked it before
      // any metadata is written.
      super.loadAssetsAndSetAssetIds(request, true, session);

      super.validateAssetsAreLocked(super.getAssets(), session);

      _videoAssetEntity = super.getAssets()[0];

      log.info("Building Repository Relative Path for storing in Video_Urls table");
      // Computed once and used both for the lo-res location field and, in the legacy branch, as
      // the VideoProxy location.
      String repositoryRelativePath = buildRepositoryRelativePath();
      log.debug("RepositoryRelativePath is  : " + repositoryRelativePath);

      MetadataCollection metadataCollection = new MetadataCollection();
      MetadataField loResLocation =
              new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
      loResLocation.setValue(new MetadataValue(repositoryRelativePath));
      metadataCollection.addMetadataElement(loResLocation);
      MetadataField proxyMimeType =
              new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_MIME_TYPE);
      proxyMimeType.setValue(new MetadataValue(_videoData.getMimeType()));
      metadataCollection.addMetadataElement(proxyMimeType);
      MetadataField loResOffset =
              new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_OFFSET_MSEC);
      // The offset is boxed as an Integer; the field id names it in milliseconds.
      loResOffset.setValue(new MetadataValue(Integer.valueOf(_videoData.getOffset())));
      metadataCollection.addMetadataElement(loResOffset);

      try {

         log.info("Updating VIDEO_URLS table...");
         SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);
         result = task.execute(request, session);
         // Throwing here instead of returning routes the failure through the catch block, so it is
         // logged with the asset id and reaches the caller as an exception.
         if (!result.isResultSuccessful()) {
            log.info("Save failed.");
            StringBuilder builder = new StringBuilder();
            builder.append("SaveVideoMetadata: Unable to register proxy info for asset [");
            builder.append(_videoAssetId);
            builder.append("].");
            throw new BaseTeamsException("message.error.video.proxy.register.info", builder.toString());
         }

         if (_doSupportLegacy) {
            log.info("Updating TEAMS_VIDEO_PROXIES table...");
            VideoProxy videoProxy = new VideoProxy();
            videoProxy.setContentKind(_contentInfo.getContentKind());
            videoProxy.setContentManagerId(_contentInfo.getContentManagerId().asString());
            videoProxy.setOffset(_videoData.getOffset());
            videoProxy.setFormat(_contentInfo.getMimeType());
            videoProxy.setLocation(repositoryRelativePath);
            videoProxy.setVideoReference(_videoData.getVideoReference());

            VideoProxyInfoStorageManager.getInstance().insertTeamsVideoProxy(videoProxy, request.getStorageContext());
            if (!result.isResultSuccessful()) {
               StringBuilder builder = new StringBuilder();
               builder.append("Failed to update TEAMS_VIDEO_PROXIES table for [");
               builder.append(_videoAssetId);
               builder.append("].");
               log.error(builder.toString());
            }
         }
      } catch (BaseTeamsException e) {

         StringBuilder builder = new StringBuilder();
         builder.append("SaveVideoMetadata: Unable to register proxy info for asset [");
         builder.append(_videoAssetId);
         builder.append("].");
         log.error(builder.toString(), e);
         throw e;
      }
      log.trace("<<RegisterVideoProxyInfoTask");
      return result;
   }

   /**
    * Returns the content path with each backslash replaced by a forward slash, so
    * media\proxies\clip becomes media/proxies/clip; other characters are kept, and a null content
    * path makes the StringBuffer constructor throw NullPointerException.
    */
   private String buildRepositoryRelativePath() {
      String contentPath = _contentInfo.getContentPath();
      StringBuffer pathBuffer = new StringBuffer(contentPath);
      for (int i = 0; i < pathBuffer.length(); i++) {
         if (pathBuffer.charAt(i) == '\\') {
            pathBuffer.setCharAt(i, '/');
         }
      }

      return pathBuffer.toString();
   }
}
