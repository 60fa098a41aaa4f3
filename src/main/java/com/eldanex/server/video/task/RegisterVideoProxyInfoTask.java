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

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to register the video proxy info. This is a helper to other tasks 
 * and saves the proxy info as asset metadata and (optionally) 
 * to the legacy TEAMS_VIDEO_PROXIES table.
 *
 */
public class RegisterVideoProxyInfoTask extends AssetTask {

  private AssetIdentifier _videoAssetId;
  private AssetEntity _videoAssetEntity;
  private VideoData _videoData;
  private ContentInfo _contentInfo;
  /**
   * Every constructor sets this to false, so the TEAMS_VIDEO_PROXIES insert below is never reached
   * through them.
   */
  private boolean _doSupportLegacy;
  private List<MetadataField> metadataFields;
  private final static Log log = LogFactory.getLog(RegisterVideoProxyInfoTask.class);
  
  /**
   * Constructor
   * 
   * @param videoAssetId   - Asset id of the video asset to save info for.
   * @param videoData      - VideoData with completed data for save.
   * @param contentInfo    - ContentInfo with completed data for save. 
   */
  public RegisterVideoProxyInfoTask (AssetIdentifier videoAssetId, VideoData videoData, ContentInfo contentInfo)  {
    super(videoAssetId);
    this._videoAssetId = videoAssetId;
    this._videoData = videoData;
    this._contentInfo = contentInfo;
    this._doSupportLegacy = false;
  }
  
  
  public RegisterVideoProxyInfoTask (AssetIdentifier videoAssetId, VideoData videoData, ContentInfo contentInfo,
		  List<MetadataField> metadataFields)  {
    super(videoAssetId);
    this._videoAssetId = videoAssetId;
    this._videoData = videoData;
    this._contentInfo = contentInfo;
    this._doSupportLegacy = false;
    this.metadataFields = metadataFields;
  }

  /**
   * Constructor
   * @param videoAssetEntity - The video asset to save video info for.
   * @param videoData        - The video data to save for the asset. 
   * @param contentInfo      - The content info to be associated to the asset. 
   */
  public RegisterVideoProxyInfoTask (AssetEntity videoAssetEntity, VideoData videoData, ContentInfo contentInfo)  {
    // This constructor leaves _videoAssetId null, so log and error messages built from it show
    // "null".
    super(videoAssetEntity.asArray());
    this._videoData = videoData;
    this._contentInfo = contentInfo;
    this._doSupportLegacy = false;
  }
  
  /* (non-Javadoc)
   * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    this.assertParameterNotNull("Video Data", _videoData);
    this.assertParameterNotNull("Video Content Info", _contentInfo);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.
   * TaskRequest, com.eldanex.security.SecuritySession)
   * 
   * Saves the proxy location, mime type and offset as asset metadata. This
   * action assumes the video content file has been saved to an area the
   * system has access.
   */
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    
    log.trace(">>RegisterVideoProxyInfoTask");
    
    TaskResult result = new TaskResult();
    MetadataField field ;
    super.loadAssetsAndSetAssetIds(request, true, session);
    super.validateAssetsAreLocked(super.getAssets(), session);
    // Only the first loaded asset receives the metadata; the asset must be locked by this session.
    this._videoAssetEntity = super.getAssets()[0];
    
    log.info("Building Repository Relative Path for storing in Video_Urls table");
    // Backslashes become forward slashes, for example "a\b\c.mp4" becomes "a/b/c.mp4", so the
    // stored location does not depend on the server's path separator.
    String repositoryRelativePath = buildRepositoryRelativePath();
    log.debug("RepositoryRelativePath is  : "+repositoryRelativePath);
    
    //New VIDEO_URL process
    MetadataCollection metadataCollection = new MetadataCollection();
    field = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
    field.setValue(new MetadataValue(repositoryRelativePath));
    metadataCollection.addMetadataElement(field);
    field = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_MIME_TYPE);
    field.setValue(new MetadataValue(_videoData.getMimeType()));
    metadataCollection.addMetadataElement(field);
    field = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_OFFSET_MSEC);
    // The offset is stored in milliseconds, as the field id says.
    field.setValue(new MetadataValue(Integer.valueOf(_videoData.getOffset())));
    metadataCollection.addMetadataElement(field);
    
    if(metadataFields != null)
    {
    	// Appends to the caller's list, so the caller sees these fields after execution; running
    	// the task twice adds them twice.
    	metadataFields.addAll(Arrays.asList(metadataCollection.getAllMetadataFields()));
    }
    //Then, save the proxy info to asset metadata
    try {
        log.info("Updating VIDEO_URLS table...");
        SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);
        // Import validation rules are turned off so required-field rules for import do not block
        // this system-generated save.
        task.setApplyImportValidationRules(false);
        // Sets suppression on the shared request only for this save and restores it afterwards,
        // so later tasks run with that request keep their permission checks.
        boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        request.setPermissionsCheckingSuppressed(true);
        try {
          result = task.execute(request, session);
        } finally {
          request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
        }
        
        if (!result.isResultSuccessful()) {
            log.info("Save failed.");
            StringBuilder builder = new StringBuilder(
                    "SaveVideoMetadata: Unable to register proxy info for asset [")
                    .append(_videoAssetId).append("].");
            // A failed save is turned into an exception so the catch below logs it and callers
            // such as RegisterEncodedProxyTask run their rollback.
            throw new BaseTeamsException(
                	"message.error.video.proxy.register.info", builder
                        .toString());
            }
        
        
        if (_doSupportLegacy) {
          //then, if required, insert the values into the legacy table 
          log.info("Updating TEAMS_VIDEO_PROXIES table...");
          VideoProxy videoProxy = new VideoProxy();
          videoProxy.setContentKind(_contentInfo.getContentKind());
          videoProxy.setContentManagerId(_contentInfo.getContentManagerId().asString());
          videoProxy.setOffset(_videoData.getOffset());
          videoProxy.setFormat(_contentInfo.getMimeType());
          videoProxy.setLocation(repositoryRelativePath);
          videoProxy.setVideoReference(_videoData.getVideoReference());
          VideoProxyInfoStorageManager.getInstance()
            .insertTeamsVideoProxy(videoProxy, request.getStorageContext());
          
          // result still holds the metadata save, which already succeeded at this point, so this
          // check does not reflect the legacy insert.
          if (!result.isResultSuccessful()) {
            StringBuilder builder = new StringBuilder(
                "Failed to update TEAMS_VIDEO_PROXIES table for [")
                .append(_videoAssetId).append("].");
            log.error(builder.toString());
          }
        }
        
    } catch (BaseTeamsException te) {
      StringBuilder builder = new StringBuilder(
      "SaveVideoMetadata: Unable to register proxy info for asset [")
      .append(_videoAssetId).append("].");
      log.error(builder.toString(), te);
      throw te;
    }
    log.trace("<<RegisterVideoProxyInfoTask");
    return result;
  }
  
  /**
   * Returns the content path of the ContentInfo object with backslashes
   * replaced by forward slashes.
   * @return the repository relative path
   */
  private String buildRepositoryRelativePath() {
  // Throws NullPointerException if the content path is null; validation checks only that the
  // ContentInfo itself is present.
  String contentPath = _contentInfo.getContentPath();
  StringBuffer pathBuffer = new StringBuffer(contentPath);

  for (int i = 0; i < pathBuffer.length(); i++) {
    char c = pathBuffer.charAt(i);
    if (c == '\\') {
    pathBuffer.setCharAt(i, '/');
    }
  }
  return pathBuffer.toString();
  }
}
