/*
 * Records one user's approval of an asset within a creative review. It holds the review, user and
 * asset ids, the approval version, an int state code, a timestamp and the approver's display name.
 * Equality and hashing key on the review id, asset id and approval version only, so the approving
 * user does not tell two records apart. Version and state are primitive ints and read as 0 until
 * set.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewUserAssetApprovalEntity implements TeamsEntity, Serializable
{
    private TeamsIdentifier     _creativeReviewId;   
    private UserIdentifier      _approvalUserId;
    private AssetIdentifier     _assetId;
    /**
     * Both default to 0; the approval version is part of equality, the state id is not.
     */
    private int                  _approvalVersion;
    private int                  _approvalStateId;
    private Date                _approvalTimestamp;
    /**
     * Display text held next to _approvalUserId; the two are set independently.
     */
    private String             _approverFullName;


    public void setCreativeReviewId( TeamsIdentifier crId )
    {
        _creativeReviewId = crId;
    }
    
    
    public TeamsIdentifier getCreativeReviewId()
    {
        return _creativeReviewId;
    }
    
    
    public void setApprovalUserId( UserIdentifier userId )
    {
        _approvalUserId = userId;
    }
    
    
    public UserIdentifier getApprovalUserId()
    {
        return _approvalUserId;
    }

    
    public void setAssetId( AssetIdentifier assetId )
    {
        _assetId = assetId;
    }
    
    
    public AssetIdentifier getAssetId()
    {
        return _assetId;
    }
    
    
    public void setApprovalVersion( int version )
    {
        this._approvalVersion = version;
    }
    
    
    public int getApprovalVersion()
    {
        return _approvalVersion;
    }


    public void setApprovalStateId( int status )
    {
        this._approvalStateId = status;
    }


    public int getApprovalStateId()
    {
        return _approvalStateId;
    }

    
    public void setApprovalTimestamp( Date now )
    {
        _approvalTimestamp = now;
    }


    public Date getApprovalTimestamp()
    {
        return _approvalTimestamp;
    }


    public TeamsIdentifier getEntityId()
    {
        return null;
    }

    
    public String getApproverFullName()
    {
        return _approverFullName;
    }
    
    
    public void setApproverFullName( String name )
    {
        _approverFullName = name;
    }


    /**
     * Uses getClass, so a subclass instance never matches. This side's review and asset ids must
     * be non-null and equal to the other's, and the versions must match. The approving user is not
     * compared, so two approvals by different users of the same asset and version are equal and
     * collapse into one entry in a hash set.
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
            CreativeReviewUserAssetApprovalEntity creativereviewuserassetapprovalentity = (CreativeReviewUserAssetApprovalEntity)object;
            if( _creativeReviewId != null && 
                _creativeReviewId.equals(creativereviewuserassetapprovalentity.getCreativeReviewId()) && 
                  _assetId != null && 
                  _assetId.equals(creativereviewuserassetapprovalentity.getAssetId()) &&
                _approvalVersion == creativereviewuserassetapprovalentity.getApprovalVersion())
                 result = true;
        }
        
        return result;
    }


    /**
     * Mixes the three equality fields in order with the multiplier 31, with null ids counting as
     * 0. With both ids null and version 2 the result is 31 × 961 + 2 = 29793.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_creativeReviewId == null) ? 0 : _creativeReviewId.hashCode());
        result = prime * result + ((_assetId == null) ? 0 : _assetId.hashCode());
        result = prime * result + _approvalVersion;
        
        return result;
    }


}
