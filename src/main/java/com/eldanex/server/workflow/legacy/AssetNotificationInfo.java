/*
 * Adds to the project notification holder single values for one participant, asset, comment and
 * topic of an asset event. It also replaces the base class's empty getComment and getTopic with
 * the stored values.
 */
package com.eldanex.server.workflow.legacy;

/**
 * This data structure contains fields related to an asset related event.
 *
 */
public class AssetNotificationInfo extends ProjectNotificationInfo
{
    /**
     * These single fields are separate from the inherited lists, so setting them leaves
     * getParticipantNames and getParticipantIds unchanged. Likewise, setAssetName does not add to
     * the asset name list, so isAsset stays false until addAssetName is called.
     */
    private String _participantName = null;
    private String _participantId   = null;
    private String _assetName       = null;
    private String _assetId         = null;
    private String _comment         = null;
    private String _topic           = null;

    public AssetNotificationInfo( String assetId )
    {
        // The asset id also becomes the first entry of the inherited project id list; a later
        // setAssetId changes only _assetId, not that entry.
        super( assetId );
        _assetId = assetId;
    }

    public String getParticipantName()
    {
        return _participantName;
    }

    public String getParticipantId()
    {
        return _participantId;
    }

    public String getAssetName()
    {
        return _assetName;
    }

    public String getAssetId()
    {
        return _assetId;
    }

    //
    //  setters
    //
    public void setParticipantName( String name )
    {
        _participantName = name;
    }

    public void setParticipantId( String id )
    {
        _participantId = id;
    }

    public void setAssetName( String name )
    {
        _assetName = name;
    }

    public void setAssetId( String id )
    {
        _assetId = id;
    }

    public void setComment( String notes )
    {
        _comment = notes;
    }

    @Override
    public String getComment()
    {
        return _comment;
    }

    public void setTopic( String topic )
    {
        _topic = topic;
    }

    @Override
    public String getTopic()
    {
        return _topic;
    }
}
