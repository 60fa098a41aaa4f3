package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.FileExtension;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.PerformImportTransformationsTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TransformAndReplaceRenditionContentTask is reponsible for transforming the master
 * image to thumbnail and preview images and does replacing the transformed images with existing thumbnail and preview.
 */
public class TransformAndReplaceRenditionContentTask extends AssetTask {

    private static final Log log = LogFactory.getLog(TransformAndReplaceRenditionContentTask.class);

    private String workingDir = null;
    private String filename = null;
    /**
     * Boxed Booleans are unboxed at the if checks, so passing null for either flag throws a
     * NullPointerException there.
     */
    private Boolean replaceThumbnail = false;
    private Boolean replacePreview = false;
    private AssetIdentifier assetId = null;
        
    /**
     * Instantiates a new Transform and Replace Rendition Content Task
     * 
     * @param workingDir
     * 			Working directory
     * @param assetId
     * 			Asset Id
     * @param filename
     * 			File name of the master image
     * @param replaceThumbnail
     * 			Boolean flag to indicate replace the exiting thumbnail
     * @param replacePreview
     * 			Boolean flag to indicate replace the exiting preview
     */
	public TransformAndReplaceRenditionContentTask(String workingDir, AssetIdentifier assetId, String filename, 
			Boolean replaceThumbnail, Boolean replacePreview) {
		super(assetId);
		this.workingDir = workingDir;
		this.assetId = assetId;
		this.filename = filename;
		this.replaceThumbnail = replaceThumbnail;
		this.replacePreview = replacePreview;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
        // Assets must be loaded and locked before any transformation. An unlocked asset fails the
        // task before any file work is done.
        super.loadAssetsAndSetAssetIds(request, session);
        super.validateAssetsAreLocked(super.getAssets(), session); 
        
		TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();
		
		String masterMimeType = null;
               
        // When workingDir is null, the result object is never set. validateRequestAndParameters
        // rejects a null workingDir.
        if(workingDir != null) {
        	// A filename without a '.' has no extension
        	int dotIndex = filename.lastIndexOf('.');
        	// The extension is lower-cased before lookup. For example, "Photo.JPG" gives the key
        	// "jpg".
        	String extension = dotIndex >= 0 ? filename.substring(dotIndex).toLowerCase() : null;
        	if(extension != null) {
        		// Remove the . from the beginning of the extension
        		extension = extension.substring(1);
        		masterMimeType = getMimeType(extension, request);
        	}

        	ContentInfo masterContent = new ContentInfo();
			// Filenames should NOT contain directory traversal commands.
			String path = FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir + File.separator + filename);
       		File masterFile = new File(path);			
   			
        	masterContent.setFile(masterFile);
        	masterContent.setMimeType(masterMimeType);
        	masterContent.setContentManagerId(masterContent.getContentManagerId());        	
        	
        	// Create list of assets
            List<ImportAsset> assets = new ArrayList<ImportAsset>();
       	    // The ImportAsset only carries the master file into the transformation. The renditions
       	    // are read back from its Asset afterwards.
       	    ImportAsset asset = new ImportAsset("renditionAssign-", new Asset());
            asset.getAsset().setAssetId(assetId);      
            
            TeamsIdentifier modelId = new TeamsIdentifier("ELDANEX.MODEL.DEFAULT");
            asset.getAsset().setMetadataModelId(modelId);
            
            asset.getAsset().setMasterContentInfo(masterContent);
            
            assets.add(asset);

    		AssetEntity assetEntity = new AssetEntity(asset.getAsset());
    		
    		PerformImportTransformationsTask transformTask = new PerformImportTransformationsTask();
    		transformTask.setWorkingDir(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir)));
    		transformTask.setAssetEntity(assetEntity);

    		// after the task is executed, if data is valid, the rendition images will be stored in RenditionContentInfo
    		if(!transformTask.execute(request, session).isResultSuccessful()) {
    			throw new BaseTeamsException(
    					"message.error.import.transformation-failed",
    					"Transformation failed for asset with local reference " + 
    					asset.getLocalReferenceId());				
    		}else {
    			log.debug("Transform assets complete.");
        		
        		// The transformation writes its renditions into this Asset, so they are read only
        		// after execute has returned.
        		RenditionContentInfo renditionContentInfo = asset.getAsset().getRenditionContent();
        		if(renditionContentInfo == null) {
        			throw new BaseTeamsException(
        					"message.error.asset.content.save-rendition-failed",
        					"Rendition content info cannot be null");
        		}

        		ContentInfo thumbnailContentInfo = null;
        		ContentInfo previewContentInfo = null;

        		// A rendition that is not to be replaced is passed to the replace task as null.
        		if(replaceThumbnail) {
        			thumbnailContentInfo = renditionContentInfo.getThumbnailContent();
        		}
        		if(replacePreview) {
            		previewContentInfo = renditionContentInfo.getPreviewContent();
        		}
        		
        		// The loaded, locked entity is the target, not the temporary AssetEntity built for
        		// the transformation.
        		ReplaceRenditionPreviewContentTask renditionPreviewContentTask = 
        			new ReplaceRenditionPreviewContentTask(super.getAssets()[0], 
        					thumbnailContentInfo, previewContentInfo, new ContentDataRequest());

        		// A failed replacement result fails this task.
        		if(!renditionPreviewContentTask.executeTask(request, session).isResultSuccessful()) {
        			throw new BaseTeamsException(
        					"message.error.asset.content.save-rendition-failed",
        					"Rendition content replacement failed for asset " + assetId);
        		}
    			log.debug("Rendition contents are replaced.");
    			
    			resultBoolean.setResultObject(true);
    		}
        }
        
    	log.trace(">>executeTask()");
		return resultBoolean;		
	}
	
    /**
     * This method verifies all required parameters and throws
     * an exception if the required data is missing.
     * 
     * @see com.eldanex.server.asset.task.AssetTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>validateRequestAndParameters()");
        
        if(workingDir == null) {
            throw new BaseTeamsException(
                    "message.error.common.required-parameter-not-set", 
                    "Working directory cannot be null.");            
        }
        if(filename == null) {
            throw new BaseTeamsException(
                    "message.error.common.required-parameter-not-set", 
                    "Filename directory cannot be null.");            
        } 
        if(assetId == null) {
            throw new BaseTeamsException(
                    "message.error.common.required-parameter-not-set", 
                    "Asset Id cannot be null.");            
        }
        
    }
    
    /**
     * Get the mime type for the specified extension and return
     * it.
     * 
     * @param extension
     *        The extension for which to get the mime type
     * @param request
     * @return The mime type or <code>null</code> if not found
     * @throws BaseTeamsException
     *         On any error
     */
    private String getMimeType(String extension, TaskRequest request) throws BaseTeamsException {
        String mimeType = null;
        Map<String, FileExtension> fileExtMap = ContentStorageManager.getInstance().retrieveAllFileExtensions(
            request.getStorageContext());
            
        if(fileExtMap != null) {
            FileExtension fileExt = (FileExtension)fileExtMap.get(extension);
            if(fileExt != null) {
                mimeType = fileExt.getMimeType();
            }
        }
        
        return mimeType;
    }

}
