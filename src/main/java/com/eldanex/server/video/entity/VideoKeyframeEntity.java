package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.video.VideoKeyframe;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity class for VideoKeyframe objects.
 * populated from the database.
 * 
 */
public class VideoKeyframeEntity implements TeamsEntity {

    private static final Log log = LogFactory.getLog(VideoKeyframeEntity.class);


    private VideoKeyframe videoKeyframe = null;

    private List videoTrackEntities = null;

    private Blob thumbnailBlob = null;
    private byte[] thumbnail = null;    
    
    
    /** Default Constructor */
    public VideoKeyframeEntity() {
        // Starts with an empty keyframe so the field accessors have an object to delegate to
        // before any data is loaded.
        videoKeyframe = new VideoKeyframe();
    }

    /**
     * Gets the VideoKeyframe object represented by this entity.
     * 
     * @return The VideoKeyframe object represented by this entity.
     */

    public VideoKeyframe getVideoKeyframe() {
        return videoKeyframe;
    }
    
    /**
     * Sets the VideoKeyframe object represented by this entity.
     * 
     * @param keyframe The VideoKeyframe object represented by this entity.
     */
    
    public void setVideoKeyframe(VideoKeyframe keyframe) {
        this.videoKeyframe = keyframe;
    }

    public String getAssetId() {
        // Throws NullPointerException if the keyframe has no asset id yet; a newly constructed
        // entity has one only once setAssetId has been called.
        return getVideoKeyframe().getAssetId().asString();
    }

    public void setAssetId(String uoiId) {
        getVideoKeyframe().setAssetId(new AssetIdentifier(uoiId));
    }

    /** @return List */
    
    public List getVideoTrackEntities() {
        return videoTrackEntities;
    }

    /** @param videoTrackEntities */
    
    public void setVideoTrackEntities(List videoTrackEntities) {
        this.videoTrackEntities = videoTrackEntities;
    }
    
    /**
     * Gets the Identifier of this entity.
     * 
     * @return The Identifier of this entity.
     */
    
    @Override
    public TeamsIdentifier getEntityId() {
        return getVideoKeyframe().getId();
    }

    /**
     * Gets the Id for this entity.
     * 
     * @return The Id for this entity.
     */

    private String getId() {
        return getVideoKeyframe().getId().asString();
    }
    /**
     * Sets the Entity Id of this entity.
     * 
     * @param id The Entity Id of this entity.
     */
    
    private void setId(String id) {
        getVideoKeyframe().setId(new TeamsIdentifier(id));
    }
    
    /**
     * Gets the SMPTE timecode in this entity.
     * 
     * @return The SMPTE timecode in this entity.
     */
    private String getSmpteTimecode() {
        return getVideoKeyframe().getSmpteTimecode();
    }
    /**
     * Sets the SMPTE timecode for this entity
     * 
     * @param string The SMPTE timecode for this entity
     */
    private void setSmpteTimecode(String string) {
        getVideoKeyframe().setSmpteTimecode(string);
    }

    /**
     * Gets the msec timecode in this entity.
     * 
     * @return The msec timecode in this entity.
     */
    private int getMsecTimecode() {
        return getVideoKeyframe().getMsecTimecode();
    }
    /**
     * Sets the msec timecode for this entity
     * 
     * @param timecode The msec timecode for this entity
     */
    private void setMsecTimecode(int timecode) {
        getVideoKeyframe().setMsecTimecode(timecode);
    }
	
	/**
	 * Gets the stored object id.
	 * 
	 * @return The stored object id.
	 */
	
	private String getObjectId() {
		// Fails with NullPointerException when no object id has been set.
		return getVideoKeyframe().getObjectId().asString();
	}

	/**
	 * Sets the stored object id.
	 * 
	 * @param objectId The stored object id.
	 */
	
	private void setObjectId(String objectId) {
		getVideoKeyframe().setObjectId(new TeamsIdentifier(objectId));
	}
	
    /**
     * Wraps a SQLException from reading the blob in BaseTeamsException so callers handle one
     * exception type.
     */
    private void setThumbnail(final Blob thumbnailBlob) throws BaseTeamsException {
        try {
            // A null blob is kept as it is and the keyframe's existing thumbnail is left unchanged
            // rather than cleared.
            if (thumbnailBlob == null) {            	
            	log.debug("thumbnailBlob is null");
            	this.thumbnailBlob = thumbnailBlob;
                
            } else {
                // The bytes are read while the blob is still valid, so the keyframe holds its own
                // copy of the thumbnail data.
                final byte[] thumbnailBytes = SqlUtil.extractBytesFromBlob(thumbnailBlob);
                this.thumbnailBlob = thumbnailBlob;
                getVideoKeyframe().setThumbnail(thumbnailBytes);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.video.database.operation", "error extracting keyframe thumbnail bytes from blob ", e);
        }
    }

    private Blob getThumbnail() {
        return thumbnailBlob;
    }    
    
        
}/* END DEFINITION VideoKeyframeEntity */
