/*
 * Saves video-derived metadata on one locked video asset. executeTask loads and lock-checks the
 * asset and takes the asset id from the loaded entity. It builds a metadata collection from the
 * video data with VideoMetadataUtil and writes it with SaveMetadataTask, turning an unsuccessful
 * result into a BaseTeamsException.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.video.VideoData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds a metadata collection from the given video data and saves it
 *  on the locked video asset.
 *
 */
public class SaveVideoMetadataTask extends AssetTask {

    private AssetIdentifier _videoAssetId;
    private AssetEntity _videoAssetEntity;
    
    
	private VideoData _videoData;

    private static final Log log = LogFactory.getLog(SaveVideoMetadataTask.class);

    public SaveVideoMetadataTask(AssetIdentifier videoAssetId, VideoData videoData) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._videoData = videoData;
    }

    /**
     * Leaves _videoAssetId unset; executeTask fills it from the loaded entity, so both
     * constructors end up with the same state.
     */
    public SaveVideoMetadataTask(AssetEntity videoAssetEntity, VideoData videoData) {
        super(videoAssetEntity.asArray());
                 
        this._videoData = videoData;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the video data is checked here; the asset comes from the base class.
        assertParameterNotNull("Video Data", _videoData);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>executeTask");
        TaskResult result = null;
 
 
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);
        _videoAssetEntity = super.getAssets()[0];
        // Taken from the loaded entity rather than a constructor argument, so the id is set
        // whichever constructor was used.
        _videoAssetId = _videoAssetEntity.getAsset().getAssetId();

        
        // Built outside the try block, so a failure here propagates without the asset-specific
        // error log below.
        MetadataCollection metadataCollection = VideoMetadataUtil.createMetadataCollection(
        			_videoAssetId, _videoData, request, session);
        
        try {
            // run save metadata task    	
            
            SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(),metadataCollection);
                     
             result = task.execute(request, session);
                
             // An unsuccessful result becomes an exception, which the catch below logs a second
             // time before rethrowing it unchanged.
             if ( !result.isResultSuccessful() ) {  // stop all
                 StringBuilder builder =
                 	new StringBuilder("SaveVideoMetadata: Unable to save video metadata for asset [").
                				append(_videoAssetEntity.getEntityId()).append("].");
                 log.error(builder.toString());
                 throw new BaseTeamsException( "message.error.video.save.metadata",
                 			builder.toString() );
             }
        
             log.info("Save complete.");
        }
        catch (BaseTeamsException e) {
        	StringBuilder builder =
            	new StringBuilder("SaveVideoMetadata: Unable to save video metadata for asset [").
            				append(_videoAssetEntity.getEntityId()).append("].");
        	log.error(builder.toString(), e);
        	throw e;
        }
        log.trace("<<<executeTask");
        
        // Returns the SaveMetadataTask result, which is successful once this point is reached.
        return result;
    }


}
