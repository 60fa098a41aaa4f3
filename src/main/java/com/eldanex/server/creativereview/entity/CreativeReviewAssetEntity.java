/*
 * Holds the link between a creative review and one asset, with a timestamp and an int version, as
 * a serializable bean. Identity for equals and hashCode comes only from the review id and the
 * asset id. The timestamp and version can therefore change without changing where the entity lands
 * in a hash set or map.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewAssetEntity implements TeamsEntity, Serializable
{
    private TeamsIdentifier     _creativeReviewId;   
    private AssetIdentifier     _assetId;
    private Date                _timestamp;
    /**
     * An int defaults to 0 until setVersion is called, and it takes no part in equality.
     */
    private int                  _version;


    public void setCreativeReviewId( TeamsIdentifier crId )
    {
        _creativeReviewId = crId;
    }
    
    
    public TeamsIdentifier getCreativeReviewId()
    {
        return _creativeReviewId;
    }
    
    
    public void setAssetId( AssetIdentifier assetId )
    {
        _assetId = assetId;
    }
    
    
    public AssetIdentifier getAssetId()
    {
        return _assetId;
    }
    
    
    public void setTimestamp( Date now )
    {
        _timestamp = now;
    }
    
    
    public Date getTimestamp()
    {
        return _timestamp;
    }


    public TeamsIdentifier getEntityId()
    {
        return null;
    }
    
    
    public void setVersion(int version) {
    	this._version = version;
    }
    
    
    public int getVersion() {
    	return _version;
    }
    

    /**
     * Compares with getClass rather than instanceof, so an instance of a subclass is never equal
     * to a plain instance. Both ids on this side must be non-null and match the other's, so an
     * entity with either id unset is equal to no object.
     */
    public boolean equals(Object object)
    {
        boolean result = false;

        if( object == null || object.getClass() != getClass() )
        {
            result = false;
        }
        else
        {
            CreativeReviewAssetEntity creativereviewassetentity = (CreativeReviewAssetEntity)object;
            if( _creativeReviewId != null && 
                _creativeReviewId.equals(creativereviewassetentity.getCreativeReviewId()) && 
                  _assetId != null && 
                  _assetId.equals(creativereviewassetentity.getAssetId()) )
                 result = true;
        }
        
        return result;
    }


    /**
     * Combines the same two fields as equals with the multiplier 31, counting a null as 0. With
     * both ids null the result is 31 × (31 × 1 + 0) + 0 = 961.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_creativeReviewId == null) ? 0 : _creativeReviewId.hashCode());
        result = prime * result + ((_assetId == null) ? 0 : _assetId.hashCode());
        return result;
    }


}
