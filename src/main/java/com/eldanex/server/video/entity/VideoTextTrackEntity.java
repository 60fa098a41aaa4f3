/*
 * Lets Hibernate read and write a VideoTextTrack through private getters and setters that delegate
 * to the wrapped track, converting asset and track ids between strings and AssetIdentifier or
 * TeamsIdentifier. The no-argument constructor supplies an empty track, so the setters have a
 * target while a row is loaded.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.video.VideoTextTrack;

/**
 * Entity for abstracted video text track table.
 */
public class VideoTextTrackEntity 
{
   private VideoTextTrack videoTextTrack = null;
   
   public VideoTextTrackEntity() 
   {
       // Without this track, every private setter would dereference null when Hibernate populates
       // a new instance.
       this.videoTextTrack = new VideoTextTrack();
   }
   
   public VideoTextTrack getVideoTextTrack()
   {
       return videoTextTrack;
   }

   /**
    * Replacing the track discards any values already set through the private setters, since they
    * all live in the wrapped object.
    */
   public void setVideoTextTrack(VideoTextTrack textTrack)
   {
     videoTextTrack = textTrack;
   }

   // Begin Hibernate Support methods.
   private String getAssetId()
   {
       return getVideoTextTrack().getAssetId().asString();
   }

    private void setAssetId(String assetId)
    {
        getVideoTextTrack().setAssetId(new AssetIdentifier(assetId));
    }

    /**
     * Each call wraps the raw string in a new TeamsIdentifier; getId converts it back with
     * asString.
     */
    private void setId(String id)
    {
        getVideoTextTrack().setId(new TeamsIdentifier(id));
    }

    private String getId()
    {
        return getVideoTextTrack().getId().asString();
    }

    private String getTrackType()
    {
        return getVideoTextTrack().getTrackType();
    }

    private void setTrackType(String aString)
    {
        getVideoTextTrack().setTrackType(aString);
    }

    private String getTextData()
    {
        return getVideoTextTrack().getTextData();
    }

    private void setTextData(String aString)
    {
        getVideoTextTrack().setTextData(aString);
    }

    private String getSmpteTimecodeStart()
    {
        return getVideoTextTrack().getSmpteTimecodeStart();
    }

    private void setSmpteTimecodeStart(String aString)
    {
        getVideoTextTrack().setSmpteTimecodeStart(aString);
    }

    private String getSmpteTimecodeEnd()
    {
        return getVideoTextTrack().getSmpteTimecodeEnd();
    }

    private void setSmpteTimecodeEnd(String aString)
    {
        getVideoTextTrack().setSmpteTimecodeEnd(aString);
    }

    /**
     * The millisecond start and end are plain ints kept alongside the SMPTE strings; both forms
     * pass through unchanged.
     */
    private int getMsecTimecodeStart()
    {
        return getVideoTextTrack().getMsecTimecodeStart();
    }

    private void setMsecTimecodeStart(int aInt)
    {
        getVideoTextTrack().setMsecTimecodeStart(aInt);
    }

    private int getMsecTimecodeEnd()
    {
        return getVideoTextTrack().getMsecTimecodeEnd();
    }

    private void setMsecTimecodeEnd(int aInt)
    {
        getVideoTextTrack().setMsecTimecodeEnd(aInt);
    }

}
