package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs a rotation of the preview
 * and/or thumbnail for a given asset(s).
 * 
 * <p>Only JPEG and GIF images are currently supported.
 * The provided degrees must be evenly divisible by 90.</p>
 */
public final class RotateRenditionContentTask extends AssetTask {
    private static final Log log = LogFactory.getLog(RotateRenditionContentTask.class);
 
    /**
     * Assets are reached through the base class; _assetIds is filled in executeTask from the base
     * id list.
     */
    private List<AssetEntity> _assets;
    private List<AssetIdentifier> _assetIds;
    /**
     * Counter-clockwise degrees; validation accepts only multiples of 90, and negative values pass
     * that check.
     */
    private int _ccwDegrees;
    private boolean _rotateThumbnail = false;
    private boolean _rotatePreview = false;
    private static final String JPEG			= "JPEG";
    private static final String GIF             = "GIF";
    /**
     * Subdirectory of the repository home used as scratch space; it is emptied and removed after
     * each asset.
     */
    private static final String destDir         = "RenditionContent";
    
    // ===== Constructors
    public RotateRenditionContentTask(List<AssetIdentifier> assetIds, int ccwDegrees,
            boolean rotateThumbnail, boolean rotatePreview) {
        super.setAssetIds(assetIds);
        _ccwDegrees = ccwDegrees;
        _rotateThumbnail = rotateThumbnail;
        _rotatePreview = rotatePreview;
    }
    
    public RotateRenditionContentTask(AssetEntity[] assets, int ccwDegrees,
            boolean rotateThumbnail, boolean rotatePreview) {
        super(assets);
        _ccwDegrees = ccwDegrees;
        _rotateThumbnail = rotateThumbnail;
        _rotatePreview = rotatePreview;
    }
    
    // ===== AssetTask Overrides
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>validateRequestAndParameters()");
        super.validateRequestAndParameters(request, session);
        super.assertParameterNotNull("asset", super.getAssetIdList());
        super.assertParameterNotNull("ccwDegrees", _ccwDegrees);        
        // Java's % keeps the sign, so -90 passes (-90 % 90 == 0) as well as 90, 180 and 270.
        super.assertParameter("ccDegrees", _ccwDegrees % 90 == 0,"ccDegrees not divisible by 90 ");
        // At least one rendition must be chosen, otherwise the task would load and rotate nothing.
        super.assertParameter("rotate", _rotatePreview || _rotateThumbnail, " rotateThumbnail or rotatePreview should be true");
        log.trace("<<validateRequestAndParameters()");
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        List<AssetIdentifier> failedAssetIds = new ArrayList<AssetIdentifier>();
        FileInputStream in = null;
        // Ids are read before loading so the loop iterates over the ids the caller supplied.
        _assetIds = super.getAssetIdList();
        // Load all of the assets
        super.loadAssetsAndSetAssetIds(request,true, session);
        // One load request is built once and reused for every asset; only the chosen renditions
        // are loaded, always as files in tempDir.
        RenditionLoadRequest dataReq  = new RenditionLoadRequest();
    		if(_rotatePreview)
    			dataReq.setLoadPreview(true);
    		if(_rotateThumbnail)
    			dataReq.setLoadThumbnail(true);
            dataReq.setRequestedFormat(ContentData.ContentDataSource.FILE);
            // Directory to hold content files
            File tempDir = new File(TeamsConstants.REPOSITORY_HOME_DIR, destDir);
            dataReq.setDestinationDirectory(tempDir);
            for (AssetIdentifier assetId : _assetIds) {
                try {
                			// Make sure the user has permission to view metadata AND edit metadata (we are
                			// modifying metadata by replacing the preview and thumbnail content).
	                		
	                		super.validateAssetsHavePermission("text.securityPolicy.permission.MetaDataEditPermission");
	                		// Users must have view summary and view preview permissions.
	                		super.validateAssetsHavePermission("text.securityPolicy.permission.SummaryViewPermission");
	                		super.validateAssetsHavePermission("text.securityPolicy.permission.PreviewViewPermission");
		                   	
		        			RetrieveRenditionContentTask retrieveTask = new RetrieveRenditionContentTask(assetId,dataReq, null);
		        			// executeTask is called directly on the retrieve task, which then
		        			// creates tempDir again if the previous asset's cleanup removed it.
		        			TaskResult retrieveResult = retrieveTask.executeTask(request, session);
		        			if(!retrieveResult.isResultSuccessful())
		        				throw new BaseTeamsException("message.error.content.retrieval-failed","Unable to retrieve rendition content for asset " + 
		        						assetId, assetId);
		        			RenditionContentInfo renditionContentInfo = (RenditionContentInfo)retrieveResult.getResultObject();
		        			log.info("Retrieved Rendition Content");
		        				
		        			ContentInfo thumbInfo 	= renditionContentInfo.getThumbnailContent();
		        			ContentInfo previewInfo = renditionContentInfo.getPreviewContent();
		        			
		        			// Renditions that are absent or not JPEG or GIF are skipped silently,
		        			// and the asset still counts as successful.
		        			if(_rotateThumbnail && thumbInfo != null && (thumbInfo.getMimeType().equalsIgnoreCase("image/jpeg")|| thumbInfo.getMimeType().equalsIgnoreCase("image/gif"))) 
		        				rotateRenditionContent(thumbInfo);
		        				
		        		    if(_rotatePreview && previewInfo != null && (previewInfo.getMimeType().equalsIgnoreCase("image/jpeg")|| previewInfo.getMimeType().equalsIgnoreCase("image/gif")))
		        				rotateRenditionContent(previewInfo);
		                    log.info("Rotated Rendition Content");

		        			
                }catch (BaseTeamsException e){
                    // A failed asset is recorded once and the loop goes on, so one failure never
                    // stops the remaining assets.
                    if (!failedAssetIds.contains(assetId)) {
                        failedAssetIds.add(assetId);
                    }
                    log.error("Rotation of rendition content failed for Asset " + assetId.getTeamsId());
                    LogUtils.logException(e);
                }finally {
                	// listFiles returns null when the directory is gone or unreadable; in both
                	// branches the directory itself is removed after the attempt.
                	if(tempDir.listFiles() != null){
						for(File file : tempDir.listFiles()){
							file.delete();
						}
						tempDir.delete();
                	}else{
                	 tempDir.delete();
                	}
                }
            }
       
        // The result lists only failed asset ids; an empty list means every asset went through.
        TaskResult result = new TaskResult<List<AssetIdentifier>>();
        result.setResultObject(failedAssetIds);
        log.trace("<<executeTask()");
        return result;
    }
    
    // ===== Private Methods
    /**
     * perform the actual rotation of the rendition object i.e. replace the 
     * rendition content with its rotation
     * @param contentInfo consists of the filepath to the respective rendition of the asset
     */
	private void rotateRenditionContent(ContentInfo contentInfo) throws BaseTeamsException{
    	log.trace(">>rotateRenditionContent()");
    	try{
    		//verify the filepath for data traversal
    		File imageFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.REPOSITORY_HOME_DIR), 
    									FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getContentPath()));
	        	
	    	//check whether GIF or JPEG, write the respective rotated file to the specified Repository dir	
    		if (contentInfo.getMimeType().equalsIgnoreCase("image/jpeg"))
	        {
				rotateFile(imageFile,JPEG);
				// The mime type is set to the format just written, so the info matches the
				// rewritten file.
				contentInfo.setMimeType("image/jpeg"); 					
	        }
			else {				
				rotateFile(imageFile,GIF);
				contentInfo.setMimeType("image/gif"); 				
			}
	    	//read the file into a byte array and replace the rendition content with it
	    	int fileLength = (int)imageFile.length();
	    	FileInputStream in = new FileInputStream(imageFile);
	    	ByteBuffer buf = ByteBuffer.allocate(fileLength);
			// A single channel read is relied on to fill the buffer; the bytes then replace the
			// content bytes of the rendition info.
			in.getChannel().read(buf);
			contentInfo.setContentBytes(buf.array());
			in.close();
    	}catch(IOException e){
    		throw new BaseTeamsException("message.error.asset.content.rotate-rendition-failed","Error replacing rotated rendition content " );
    	}
    	log.trace("<<rotateRenditionContent()");
    }
    
     /**
     * Rotates the image
     * @param imageFile the image file to be rotated in place
     * @param fileFormat format of the image to be written, can be JPEG or GIF
     */
    private void rotateFile (File imageFile ,String fileFormat)  throws BaseTeamsException {
    	log.trace(">>rotateFile()");
    	try{        	
			//read the source coordinates
 		    BufferedImage image = ImageIO.read(imageFile);
 		    int w = image.getWidth();
 		    int h = image.getHeight();
 		    BufferedImage toStore = null;
 		    
		    // Whole quarter turns reduced to 0..3: 90 gives 1, 180 gives 2, 270 gives 3, 360 gives
		    // 0, and -90 gives 3.
		    final int quadrant = ((_ccwDegrees/90) % 4 + 4) % 4;
		    // Example: quadrant 3 gives theta = -3π/2; positive angles in AffineTransform turn x
		    // toward y, which with y pointing down on screen is clockwise, so the angle is negated.
		    final double theta = -quadrant * Math.PI/2;
		    double x=0;
		    double y=0;
		    
		    //define the different cases based on quadrant 
			switch(quadrant)
			{
				case 1: 
					
					// For quarter turns the canvas swaps width and height; the anchor point places
					// the rotated image inside that swapped canvas.
					x = w/2;
					y = w/2;
					toStore = new BufferedImage(h, w, image.getType());   
					break;
				// A half turn keeps the size and rotates about the centre, e.g. a 400×300 image
				// turns about (200,150).
				case 2 :
					x = w/2;
				    y = h/2;
				    toStore = new BufferedImage (w,h, image.getType());
				    break;
				case 3 :
					x = h/2;
				    y = h/2;
				    toStore = new BufferedImage (h,w,image.getType());
				    break;
				// No turn or a full turn draws about (0,0) onto a same-size canvas.
				case 0 :
				case 4 : 						
					toStore = new BufferedImage (w,h, image.getType());
					break;
				default :
									
					// Default keeps the anchor at (0,0) and uses a swapped h×w canvas, as for a
					// quarter turn.
					toStore = new BufferedImage(h, w, image.getType());   
					break;
			}
												
			Graphics2D g2 = toStore.createGraphics();	
			AffineTransform at = AffineTransform.getRotateInstance (theta, x,y );				
			// Drawing onto the new canvas leaves the source image unchanged until the file is
			// rewritten below.
			g2.drawRenderedImage (image, at); 
			g2.dispose ();
	      
				// JPEG and GIF files are handled in the same manner 
				ImageIO.write(toStore, fileFormat, imageFile);
		    }
			catch(IOException e) {
				throw new BaseTeamsException("message.error.asset.content.rotate-rendition-failed","error reading/writing image file ", e);
			}
			catch(Exception e ) {
				// Any other failure, such as a null image when ImageIO cannot read the file, is
				// reported as a rotation error.
				throw new BaseTeamsException("message.error.asset.content.rotate-rendition-failed","Error rotating rendition content ", e);
    	    } 
			log.trace("<<rotateFile()");
    }

}
