/*
 * Turns keyframe entities into VideoKeyframe objects with their text tracks attached, turns
 * keyframe arrays into lists, and stores an asset's text tracks after capping each track's text.
 * buildVideoKeyframeReturnArray calls buildVideoTextTrackReturnArray once per keyframe.
 * saveVideoTextTracks runs each track through trimTextTrackContent before passing it to the
 * storage manager singleton with the request's storage context. The static log is shared by the
 * save and trim methods.
 */
package com.eldanex.server.video.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoTextTrackEntity;
import com.eldanex.server.video.entity.VideoTextTrackEntityStorageManager;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoKeyFrameUtil 
{
	 /**
	  * Used by the static methods for trace, debug and warning output.
	  */
	 private static final Log log = LogFactory.getLog(VideoKeyFrameUtil.class);
	/**
	 * Prepare Video Keyframe Array from list of Video Keyframe Entities
	 * @param videoKeyframeEntityList
	 * @return
	 * @throws BaseTeamsException
	 */
	public VideoKeyframe[] buildVideoKeyframeReturnArray(List videoKeyframeEntityList) throws BaseTeamsException
    {
        VideoKeyframeEntity videoKeyframeEntity;
        int listSize = videoKeyframeEntityList.size();

        // One slot per entity, so an empty list gives an empty array, while a null list throws on
        // the size call.
        VideoKeyframe[] videoKeyframeArray = new VideoKeyframe[listSize];
       
        for (int i = 0; i < videoKeyframeArray.length; i++)
        {
            // Every element must be a VideoKeyframeEntity, or the cast throws ClassCastException.
            videoKeyframeEntity = (VideoKeyframeEntity)videoKeyframeEntityList.get(i);        
            // A null track list from the entity comes back as an empty array, so each keyframe
            // gets a non-null track array.
            VideoTextTrack[] videoTextTrackArray = buildVideoTextTrackReturnArray(videoKeyframeEntity.getVideoTrackEntities());
            videoKeyframeArray[i] = videoKeyframeEntity.getVideoKeyframe();
            videoKeyframeArray[i].setVideoTextTracks( videoTextTrackArray );
        }
       
        if (videoKeyframeArray == null)
           throw new BaseTeamsException("message.error.video.retrieving.keyframes", "task returned null list of keyframes");
       
        return videoKeyframeArray;       

    }
	/**
	 * Prepare VideoTextTrack Array for receiving text tracks
	 * @param videoTextTrackEntityList
	 */
	 public VideoTextTrack[] buildVideoTextTrackReturnArray(List videoTextTrackEntityList)
	 {
		 VideoTextTrack[] videoTexTrackArray = null;  
		 // A null list gives a zero-length array rather than null, so callers can loop over the
		 // result without a null check.
		 if (videoTextTrackEntityList != null)
	     {
			 int numTracks = videoTextTrackEntityList.size();       
			 videoTexTrackArray = new VideoTextTrack[numTracks];
			 for (int i = 0; i < numTracks; i++)
			 {
				 // Every element must be a VideoTextTrackEntity, or the cast throws.
				 VideoTextTrackEntity videoTextTrackEntity = (VideoTextTrackEntity) videoTextTrackEntityList.get(i);
				 videoTexTrackArray[i] = videoTextTrackEntity.getVideoTextTrack();
			 }
		 }
		 else
		 {
			 videoTexTrackArray = new VideoTextTrack[0];
		 }
			 
	     return videoTexTrackArray;
	 }
	/**
	 * Convert VideoKeyFrame Array into VideoKeyFrame List
	 * @param videoKeyframes
	 * @return
	 */
	 public List<VideoKeyframe> convertVideoKeyframArrayToList(VideoKeyframe videoKeyframes[]) 
	 {
	    // The list is sized to the array and keeps its order, null entries included. A null array
	    // throws here.
	    List<VideoKeyframe> videoKeyframeList = new ArrayList<VideoKeyframe>(videoKeyframes.length);
	    for (VideoKeyframe keyFrame : videoKeyframes) 
	    {            
	    	videoKeyframeList.add(keyFrame);
	    }
	    
	    return videoKeyframeList;
	 }
     /**
      * Helper method for saving text tracks.
      * @param assetIdentifier
      * @param textTracks 
      * @param request
      * @param session
      * @throws BaseTeamsException
      */
     public static void saveVideoTextTracks(AssetIdentifier assetIdentifier,VideoTextTrack[] textTracks, TaskRequest request,
             SecuritySession session) throws BaseTeamsException 
     {
        log.trace(">>>saveVideoTextTracks");
    	
        if(log.isDebugEnabled()){
        	log.debug("Saving textTracks for assetId ["+assetIdentifier+"].");
        }
   
       // A null array saves nothing, and null entries inside it are skipped.
       if(textTracks!=null)
       {
    	   for (int i = 0; i < textTracks.length; i++) {
    		VideoTextTrack textTrack = textTracks[i];
    		if (textTrack != null) {

    			// The caller's track object is changed in place, so it carries this asset id after
    			// the call.
    			textTrack.setAssetId(assetIdentifier);
    			// The cap counts characters. For example, 4500 characters of text are stored as
    			// their first 4000.
    			int length = 4000;
    			textTrack.setTextData(trimTextTrackContent(
    					textTrack.getTextData(), length));

    			// One entity is created for each non-null track, using the storage context taken
    			// from the request.
    			VideoTextTrackEntityStorageManager.getInstance()
    					.createTextTrackEntity(textTrack,
    							request.getStorageContext());
    		}
    	}
       }
      
            
	   log.trace("<<<saveVideoTextTracks");
	 }

	 /**
	  * Trim the text track data to read only maximum of 'length' characters from total text track data.
	  * @param textTrackData
	  * @param length
	  * @return <code>String</code>
	  */
	 private static String trimTextTrackContent(String textTrackData, int length)
    {
	     // Null text is returned unchanged.
	     if(textTrackData!=null){
	         int textTrackLength = textTrackData.length();
	         // Text of exactly length characters is kept whole. Only longer text is cut, so 4001
	         // characters become 4000.
	         if (textTrackLength > length)
	         {
	             log.warn("The text track data length [" + textTrackLength + "] is greater than the maximum permissible length [" + length + "]."
	                     +"So, trimming the text track data to read only maximum length of characters from total text track data.");
	             textTrackData = textTrackData.substring(0, length);
	         }
	     }
        return textTrackData;
    }

}
