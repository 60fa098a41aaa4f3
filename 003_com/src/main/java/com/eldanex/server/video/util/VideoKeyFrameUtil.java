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
	
	private static final Log log = LogFactory.getLog(VideoKeyFrameUtil.class);

	
	public VideoKeyFrameUtil() 
    {        
    }
    
	/**
	 * converts list of VideoKeyframeEntities to array of VideoKeyframes.
	 * 
	 * @param videoKeyframeEntityList
	 * @return
	 * @throws BaseTeamsException
	 */	
    public VideoKeyframe[] buildVideoKeyframeReturnArray(List videoKeyframeEntityList) throws BaseTeamsException
    {
        // A null list throws NullPointerException here rather than the BaseTeamsException below.
        int listSize = videoKeyframeEntityList.size();
        VideoKeyframe[] videoKeyframeArray = new VideoKeyframe[ listSize ]; 
        for (int i = 0; i < listSize; i++)
        {
        	
        	VideoKeyframeEntity entity = (VideoKeyframeEntity) videoKeyframeEntityList.get(i);			
			// The text tracks are attached to the keyframe object the entity returns, so the
			// returned keyframe carries them without a separate lookup.
			VideoTextTrack[] videoTextTrackArray = buildVideoTextTrackReturnArray(entity.getVideoTrackEntities());
			videoKeyframeArray[i] = entity.getVideoKeyframe();
			videoKeyframeArray[i].setVideoTextTracks(videoTextTrackArray);
        }
        // The array is created just above, so this check never fires; an empty list gives an empty
        // array, not an exception.
        if (videoKeyframeArray == null)
        {
			throw new BaseTeamsException("message.error.video.retrieving.keyframes", "task returned null list of keyframes");
        }
        return videoKeyframeArray;
    }
	
	/**
	 * converts list of VideoTextTrackEntity to array of VideoTextTracks.
	 * 
	 * @param videoTextTrackEntityList
	 * @return
	 */	
    public VideoTextTrack[] buildVideoTextTrackReturnArray(List videoTextTrackEntityList) 
    {
		VideoTextTrack[] videoTexTrackArray;
		
		// A null list yields an empty array, so callers can always iterate the result without a
		// null check.
		if(videoTextTrackEntityList!=null){
			int numTracks = videoTextTrackEntityList.size();
        
			videoTexTrackArray = new  VideoTextTrack[numTracks];
			for (int i = 0; i < numTracks; i++)
			{
				VideoTextTrackEntity videoTextTrackEntity = (VideoTextTrackEntity) videoTextTrackEntityList.get(i);
			
				videoTexTrackArray[i] = videoTextTrackEntity.getVideoTextTrack();
			}
		}else{
			videoTexTrackArray = new  VideoTextTrack[0];
		}
		
        
                
        return videoTexTrackArray;
    }


	/**
	 * Convert an array of VideoKeyframe objects to a List.  
	 * 
	 * @param videoKeyframe
	 * @return
	 */
	public List<VideoKeyframe> convertVideoKeyframArrayToList(VideoKeyframe[] videoKeyframe)
	{
		// A null array throws NullPointerException; null elements are copied into the list as they
		// are.
		List<VideoKeyframe> videoKeyframeList = new ArrayList<VideoKeyframe>(videoKeyframe.length);
		for (VideoKeyframe keyframe: videoKeyframe)
		{
			videoKeyframeList.add(keyframe);
		}
		return videoKeyframeList;
	}

	
	/**
	 * Save the video text tracks.
	 * 
	 * @param assetId
	 * @param textTracks
	 * @param request
	 * @param session
	 * @throws BaseTeamsException 
	 */
	public static void saveVideoTextTracks(AssetIdentifier assetId, VideoTextTrack[] textTracks, 
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
        log.trace(">>>saveVideoTextTracks");

        // save the text tracks in the repository
        if (log.isDebugEnabled()) log.debug("Saving textTracks for assetId [" + assetId + "].");
        
        if (textTracks != null)
        {
            for (int i = 0; i < textTracks.length; i++)
            {
                VideoTextTrack videoTextTrack = textTracks[i];
                // Null entries in the array are skipped, and a null array saves nothing.
                if (videoTextTrack != null)
                {
                    // The asset id is set on the caller's track object, so the caller sees the
                    // change after the call.
                    videoTextTrack.setAssetId(assetId);
                    
                    // Text data longer than 4000 characters is cut to its first 4000 before
                    // storage; for example 4500 characters keep characters 0 to 3999.
                    int maxNumberOfCharacters = 4000;
                    String textTrackData = trimTextTrackContent(videoTextTrack.getTextData(), maxNumberOfCharacters);
                    
                    videoTextTrack.setTextData(textTrackData);
                    
                    VideoTextTrackEntityStorageManager.getInstance().createTextTrackEntity(
                    			videoTextTrack, request.getStorageContext());
                    
                }
            }
        }

        log.trace("<<<saveVideoTextTracks");

	}

    /**
     * This method trims the content of the text track data to the given maximum permissible length of characters.
     * If the text track data is null or not longer than the maximum permissible length, it is returned as it is.
     * @param textTrackData The text track data.
     * @param maximumPermissibleLength The maximum permissible lengths of characters in the text track data.
     * @return The modified text track data.
     */
    private static String trimTextTrackContent(String textTrackData, int maximumPermissibleLength)
    {
        if (textTrackData != null)
        {
            int textTrackLength = textTrackData.length();
            // Data exactly at the limit is kept whole; only longer data is trimmed and logged.
            if(textTrackLength > maximumPermissibleLength)
            {
                log.warn("The text track data length [" + textTrackLength + "] is greater than the maximum permissible length [" + 
                        maximumPermissibleLength + "]." + 
                        "So, trimming the text track data to read only maximum length of characters from total text track data.");

                // Cuts by UTF-16 char count, so a surrogate pair at the boundary can be split.
                textTrackData = textTrackData.substring(0, maximumPermissibleLength);
            }
        }
        
        return textTrackData;
    }

}
