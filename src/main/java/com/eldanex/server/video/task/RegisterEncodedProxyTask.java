/*
 * Registers an already encoded video file as the proxy of a video asset by running a chain of
 * subtasks that share one request and session. executeTask stores the file as new SUPPORTING
 * content, assigns it to the asset, saves proxy metadata, saves proxy info and finally registers
 * the proxy location, mime type and offset. Each step runs only if the one before it succeeded.
 * Once the content is stored, a failed assign, metadata or info step, or any BaseTeamsException,
 * deletes that content through rollbackContent before the failure is returned or rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.VideoData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to register an encoded proxy for a video asset. 
 */
public class RegisterEncodedProxyTask extends AssetTask {

  private final static Log log = LogFactory.getLog(RegisterEncodedProxyTask.class);

  /**
   * Set in executeTask from the first loaded asset; the constructors keep only the identifier.
   */
  private AssetIdentifier _videoAssetId;
  private AssetEntity _videoAssetEntity;
  private VideoData _videoData;
  private boolean _deleteOriginal;
  /**
   * Handed to SaveVideoProxyMetadataTask and RegisterVideoProxyInfoTask. It is null when the
   * three-argument constructor is used, and RegisterVideoProxyInfoTask then adds nothing to it.
   */
  private List<MetadataField> metadataFields;

  private final static TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");
  
  /**
   * Constructor
   * 
   * @param videoAssetId - The asset id of the video asset to proxy. 
   * @param videoData    - Complete video data.   
   * @param deleteOriginal - Indicates that the video file is treated as a temporary file
   *                         when the content is stored.
   */
  public RegisterEncodedProxyTask(AssetIdentifier videoAssetId, VideoData videoData, boolean deleteOriginal) {
    super(videoAssetId);
    this._videoAssetId = videoAssetId;
    this._videoData = videoData;
    this._deleteOriginal = deleteOriginal;
  }
  
  /**
   * The list is passed by reference to the downstream tasks. RegisterVideoProxyInfoTask appends
   * its location, mime type and offset fields to it, so the caller's list grows after a successful
   * run.
   */
  public RegisterEncodedProxyTask (AssetIdentifier videoAssetId, VideoData videoData,boolean deleteOriginal,List<MetadataField> metadataFields) {
    super(videoAssetId);
    this._videoAssetId = videoAssetId;
    this._videoData = videoData;
    this._deleteOriginal = deleteOriginal;  
    this.metadataFields = metadataFields;
   }

  /* (non-Javadoc)
   * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   * 
   * 1. Store the transcoded video data file with the configured video proxy 
   * content manager (or the default content manager)
   * 2. Assign the content to the asset and save the proxy metadata and info. 
   * 
   * Returns the TaskResult of the last executed step.
   * 
   */
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    log.trace(">>>executeTask");
    
    TaskResult result = null;
	List<ContentInfoEntity> contentInfoEntities = null;
    // Loading and the lock check run before the try block, so a failure here has no content to
    // roll back. The task was built with a single asset id, hence index 0.
    super.loadAssetsAndSetAssetIds(request, true, session);
    super.validateAssetsAreLocked(super.getAssets(), session);
    _videoAssetEntity = super.getAssets()[0];
    
    try {
        ContentInfo contentInfo = new ContentInfo();
        
        //get default content manager for new content
        
        //the video proxy content manager id falls back to the default one
        String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting(
                "IMPORT",
                "SERVER",
                "DEFAULT_CONTENT_MANAGER_ID");
        String contentManagerId = SystemSettingTaskHelper.getSystemSetting(
                "IMPORT",
                "SERVER",
                "VIDEO_PROXY_CONTENT_MANAGER_ID", defaultContentManagerId);
        contentInfo.setContentManagerId(new TeamsIdentifier(contentManagerId));
        
        contentInfo.setContentKind("SUPPORTING");
        // The source file is the encoder output at this location and name from the VideoData. The
        // same content path is later turned by RegisterVideoProxyInfoTask into the stored
        // location, with backslashes changed to forward slashes.
        String contentFilePath = _videoData.getDigitalEssenceLocation();
        String contentFilename = _videoData.getDigitalEssenceName();
        contentInfo.setContentPath(contentFilePath);
        contentInfo.setName(contentFilename);
        contentInfo.setMimeType(_videoData.getMimeType());
        File file = new File(contentFilePath, contentFilename);

        ContentData contentData = new ContentData();
        contentData.setFile(file);
        contentData.setTempFile(_deleteOriginal);
        contentInfo.setContentData(contentData);
        // The id must be generated before the file name is built, because the stored name starts
        // with it.
        contentInfo.setId(TeamsIdUtil.generateUniqueId());
        contentInfo.setWidth(_videoData.getFrameWidth());
        contentInfo.setHeight(_videoData.getFrameHeight());
                
        // Create the proxy file content name
        String ext = FilenameUtils.getExtension(contentFilename);
        // Builds the stored name as id, then "_proxy", then the original extension. For example,
        // id A1 with clip.mp4 gives A1_proxy.mp4. A name without an extension, where getExtension
        // returns an empty string, gives A1_proxy.
        StringBuilder nameBuilder = new StringBuilder(100);
        nameBuilder.append(contentInfo.getId().asString()).append("_");
        nameBuilder.append("proxy");
        if (ext != null && ext.length() > 0) {
          nameBuilder.append(".").append(ext);
        }
        
        contentInfo.setContentFileName(nameBuilder.toString());

        //store content info
        StoreNewContentTask storeNewContentTask = new StoreNewContentTask(new ContentInfo[]{contentInfo}, null);
        // An unsuccessful store returns at once without any rollback. contentInfoEntities is still
        // null at this point, so the catch below would skip rollback as well.
        result = storeNewContentTask.execute(request, session);
        if (!result.isResultSuccessful()) {
          StringBuilder errorMessage =     
            new StringBuilder("Failed to store content for video asset [")
            .append(_videoAssetEntity.getEntityId()).append("].");
        log.error(errorMessage.toString());
        log.trace("<<<executeTask");
        return result;
        }
        
        log.info("Save proxy content successful.");
        
        // The store result is read as a list of created entities. With one ContentInfo submitted,
        // entry 0 is the proxy's entity, and from here on a failing step can delete it.
        contentInfoEntities = (List<ContentInfoEntity>)result.getResultObject(); 
        ContentInfoEntity contentInfoEntity = contentInfoEntities.get(0);
        
        Collection<TeamsIdentifier> supportingContentIds = new ArrayList<TeamsIdentifier>();
        supportingContentIds.add(contentInfo.getId());
        
        // The new content id goes in the supporting content collection, matching the SUPPORTING
        // kind set above.
        AssignContentTask assignContentTask = new AssignContentTask(_videoAssetEntity.getEntityId(), null, supportingContentIds);
        result = assignContentTask.execute(request, session);
        if (!result.isResultSuccessful()) {
		StringBuilder errorMessage =     
		  new StringBuilder("Failed to asset content to video asset [")
		  .append(_videoAssetEntity.getEntityId()).append("].");
		log.error(errorMessage.toString());
		log.trace("<<<executeTask");
		// An unsuccessful result deletes the stored content before returning.
		rollbackContent(request, session, contentInfoEntities.toArray(new ContentInfoEntity[contentInfoEntities.size()]));
		return result;
        }
        
        log.info("Assign content to asset successful.");
        
        // The metadata task receives only the new content id, while the info task below receives
        // the stored entity.
        SaveVideoProxyMetadataTask saveVideoProxyMetadataTask = 
        	new SaveVideoProxyMetadataTask(_videoAssetEntity, _videoData, contentInfo.getId(), metadataFields);
        result = saveVideoProxyMetadataTask.execute(request, session);
        if (!result.isResultSuccessful()) {
    		StringBuilder errorMessage =     
  		  		new StringBuilder("Failed to save proxy video metadata for video asset [")
  		  		.append(_videoAssetEntity.getEntityId()).append("].");
  		log.error(errorMessage.toString());
  		log.trace("<<<executeTask");
  		rollbackContent(request, session, contentInfoEntities.toArray(new ContentInfoEntity[contentInfoEntities.size()]));
  		return result;
        }
        
        log.info("Save proxy metadata successful.");
        
        SaveVideoProxyInfoTask saveVideoProxyInfoTask = 
          new SaveVideoProxyInfoTask(_videoAssetEntity, _videoData, contentInfoEntity);
        result = saveVideoProxyInfoTask.execute(request, session);
        if (!result.isResultSuccessful()) {
          StringBuilder errorMessage = new StringBuilder(
              "Failed to save proxy info for video asset [").append(_videoAssetId)
              .append("].");
          log.error(errorMessage.toString());
          rollbackContent(request, session, contentInfoEntities.toArray(new ContentInfoEntity[contentInfoEntities.size()]));
          log.trace("<<<executeTask");
          return result;
        }
        
        log.info("Save proxy info successful.");
        
        // Built from the asset id, so this task loads and lock-checks the asset itself. When its
        // result is unsuccessful, this method returns without calling rollbackContent. A
        // BaseTeamsException it throws, such as for a failed metadata save, reaches the catch
        // below instead.
        RegisterVideoProxyInfoTask registerVideoProxyInfoTask = new RegisterVideoProxyInfoTask (_videoAssetId, _videoData, contentInfo, metadataFields);
        result = registerVideoProxyInfoTask.execute(request, session);
        if (!result.isResultSuccessful()) {
          StringBuilder errorMessage = new StringBuilder(
              "Failed to register proxy video info for video asset [").append(_videoAssetId)
              .append("].");
          log.error(errorMessage.toString());
          log.trace("<<<executeTask");
          return result;
        }
        
    } catch (BaseTeamsException e) {
        StringBuilder builder = new StringBuilder(
                "Register encoded proxy failed for video asset [").append(
                _videoAssetId).append("].");
         log.error(builder.toString(), e);
         
         //Rollback any content created...
         if (contentInfoEntities != null) {
           rollbackContent(request, session, contentInfoEntities.toArray(new ContentInfoEntity[contentInfoEntities.size()]));
         }
         throw e;
      }
    
    log.trace("<<<executeTask");
    // On success this is the result of RegisterVideoProxyInfoTask, the last step run.
    return result;
  }

  /* (non-Javadoc)
   * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    // Only the id and the video data are required; metadataFields may be null.
    this.assertParameterNotNull("Video Asset ID", _videoAssetId);
    this.assertParameterNotNull("Video Data", _videoData);
  }
  
  /**
   * Removes the given content
   * @param request
   * @param session
   * @param contentInfoEntities
   * @throws BaseTeamsException
   */
  private void rollbackContent(TaskRequest request, SecuritySession session, 
		  ContentInfoEntity[] contentInfoEntities) 
		  throws BaseTeamsException{
	  log.trace(">>rollbackContent()");
		
	  // Delete the proxy
	  log.debug("Deleting content for proxy...");
	  // Deletes the given entities through DeleteContentTask. An unsuccessful delete result is
	  // only logged as a warning and does not change what executeTask returns.
	  TaskResult deleteResult = new DeleteContentTask(contentInfoEntities, null, true).execute(request, session);
	  if(!deleteResult.isResultSuccessful())
		  log.warn("Unable to remove proxy content file...");
		
	  log.trace("<<rollbackContent()");    	
	}  
}
