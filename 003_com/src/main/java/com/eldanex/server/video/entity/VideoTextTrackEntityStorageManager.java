/*
 * Creates video text track rows. It logs the track's fields, takes a fresh id from a database
 * sequence over the context's JDBC connection, and sets that id on the track. It then wraps the
 * track in a VideoTextTrackEntity and saves and flushes it through the context's Hibernate
 * session. A single shared instance, reached through getInstance, holds no state of its own.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.video.VideoTextTrack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Storage Manager for database specific methods pertaining to the VideoTextTrackEntity class.
 */
public class VideoTextTrackEntityStorageManager 
{
    private final static Log log = LogFactory
        .getLog(VideoTextTrackEntityStorageManager.class);

    /**
     * Name of the database sequence that supplies text track ids.
     */
    private static final String VIDEO_TEXTTRACK_SEQUENCE = "VID_OBJECT_SEQ";
    
    private static final VideoTextTrackEntityStorageManager _instance = 
      new VideoTextTrackEntityStorageManager();
    
    /**
     * Private constructor for singleton.
     */
    private VideoTextTrackEntityStorageManager() 
    {
    }


    /**
     * Singleton accessor method.
     */
    public static final VideoTextTrackEntityStorageManager getInstance()
    {
        return _instance;
    }

   /**
    * Changes the track passed in: its id is overwritten by the new sequence value, so any id it
    * held before is lost.
    */
   public void createTextTrackEntity(VideoTextTrack textTrack, 
       StorageContext storageContext) throws BaseTeamsException
    { 
        log.trace(">>>CreateKeyFrameEntity");
       // Building the message reads every field of the track, so it is done only when debug
       // logging is on.
       if(log.isDebugEnabled())
       {
            AssetIdentifier assetId = textTrack.getAssetId();
            TeamsIdentifier objId = textTrack.getId();
            String smpteStart = textTrack.getSmpteTimecodeStart();
            String smpteEnd = textTrack.getSmpteTimecodeEnd();
            int msecStart = textTrack.getMsecTimecodeStart();
            int mdecEnd = textTrack.getMsecTimecodeEnd();
            String textData = textTrack.getTextData();
            String textType = textTrack.getTrackType();

            StringBuilder sb = new StringBuilder();
            sb.append("Creating Keyframe entity - asset Id [");
            sb.append(assetId).append("], object id [").append(objId);
            sb.append("], startsmpte [").append(smpteStart);
            sb.append("], endsmpte [").append(smpteEnd);
            sb.append("], startmsec [").append(msecStart);
            sb.append("], endmsec [").append(mdecEnd);
            sb.append("], text [").append(textData);
            sb.append("], type [").append(textType).append("].");
            log.debug(sb.toString());
        }
        // Assign the id from the sequence before saving.
        long nextId = SequenceUtil.getNextValueInSequence(VIDEO_TEXTTRACK_SEQUENCE, 
            storageContext.getJDBCConnection());
        // The sequence value becomes its decimal string form; for example 42 becomes the
        // identifier "42".
        textTrack.setId(new TeamsIdentifier(""+nextId));
        VideoTextTrackEntity videoTextTrackEntity = createVideoTextTrackEntity(textTrack);
        storageContext.getHibernateSession().save(videoTextTrackEntity);
        // Flushing writes the insert now, so database errors show up during this call rather than
        // later.
        storageContext.getHibernateSession().flush();
        
        log.trace("<<<CreateTextTrackEntity");
    }

    /**
     * Creates a new VideoTextTrackEntity wrapping the given text track.
     * @param videoTextTrack The VideoTextTrack to wrap.
     * @return The new VideoTextTrackEntity
     * @throws BaseTeamsException
     */
    public VideoTextTrackEntity createVideoTextTrackEntity(VideoTextTrack videoTextTrack) throws BaseTeamsException
    {
        // Only wraps the track, and nothing is saved here. The entity holds the same track object
        // that was passed in, so later changes to that track show through the entity.
        VideoTextTrackEntity videoTextTrackEntity = new VideoTextTrackEntity();
        videoTextTrackEntity.setVideoTextTrack(videoTextTrack);
        return videoTextTrackEntity;
    }


}
