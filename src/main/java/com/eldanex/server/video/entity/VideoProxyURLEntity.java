package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.video.VideoProxyURL;

/**
 * Entity for a VideoProxyURL object.
 */
public class VideoProxyURLEntity implements TeamsEntity
{
    /**
     * Stays null when Hibernate builds the entity through the no-argument constructor, so setId
     * and getEntityId must allow for that.
     */
    private VideoProxyURL _videoProxyURL = null;
    private String _id;

    public VideoProxyURLEntity() 
    {
    }

    /**
     * @param videoProxyURL
     */
    public VideoProxyURLEntity(VideoProxyURL videoProxyURL) 
    {
        setVideoProxyURL(videoProxyURL);
    }

    /**
     * @param videoProxyURL The _videoProxyURL to set.
     */
    public void setVideoProxyURL(VideoProxyURL videoProxyURL)
    {
        _videoProxyURL = videoProxyURL;
    }

    /**
     * @return Returns the _videoProxyURL.
     */
    public VideoProxyURL getVideoProxyURL()
    {
        return _videoProxyURL;
    }

    /**
     * Method required by Hibernate.
     * @param id The id to set.
     */
    private void setId(String id) 
    {
        // The raw id is always kept, so getId still works when no URL object has been attached
        // yet.
        _id = id;
        // Set the assetId only if _videoProxyURL has been initialized
        if(_videoProxyURL != null)
        {
            // Copies the id into the wrapped URL so its asset id matches the row key.
            _videoProxyURL.setAssetId(new AssetIdentifier(id));
        }
    }

    /**
     * Method required by Hibernate.
     * @return Returns the id.
     */
    private String getId()
    {
        return _id;
    }

   //////////////////////////////////////////////////////////////////
    //	Interface:  TeamsEntity Implementation
    /////////////////////////////////////////////////////////////////
    /**
     * @return Returns the entity ID.
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        // Reads through the wrapped URL, so this fails with a NullPointerException if no URL has
        // been set.
        return _videoProxyURL.getAssetId();
    }
}
