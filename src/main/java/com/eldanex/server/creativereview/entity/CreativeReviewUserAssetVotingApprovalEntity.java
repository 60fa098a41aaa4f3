/*
 * Holds one user's vote on an asset within a creative review. It has the same fields as the plain
 * approval record: review, user and asset ids, an int version and state code, a timestamp and the
 * approver's display name. Unlike that record, equality and hashing also include the approving
 * user, so each user keeps a separate entry per review, asset and version. The other fields are
 * mutable data that does not affect identity.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewUserAssetVotingApprovalEntity implements TeamsEntity, Serializable
{
    private TeamsIdentifier     _creativeReviewId;   
    private UserIdentifier      _approvalUserId;
    private AssetIdentifier     _assetId;
    /**
     * Primitive ints default to 0; the version counts for equality and the state id does not.
     */
    private int                 _approvalVersion;
    private int                 _approvalStateId;
    private Date                _approvalTimestamp;
    private String              _approverFullName;
    

    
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

    
    public String getApproverFullName()
    {
        return _approverFullName;
    }
    
    
    public void setApproverFullName( String name )
    {
        _approverFullName = name;
    }

    
    public TeamsIdentifier getEntityId()
    {
        return null;
    }
    
    

    /**
     * Classes must match exactly through getClass. The review id, asset id and approval user id
     * must be non-null on this side and equal to the other's, and the versions must be identical.
     * If any of the three ids is unset here, the result is false for every argument.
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
            CreativeReviewUserAssetVotingApprovalEntity creativereviewuserassetvotingapprovalentity = 
               (CreativeReviewUserAssetVotingApprovalEntity)object;
            
            if( _creativeReviewId != null && 
                _creativeReviewId.equals(creativereviewuserassetvotingapprovalentity.getCreativeReviewId()) && 
                  _assetId != null && 
                  _assetId.equals(creativereviewuserassetvotingapprovalentity.getAssetId()) &&
                _approvalVersion == creativereviewuserassetvotingapprovalentity.getApprovalVersion() &&
                  _approvalUserId != null &&
                  _approvalUserId.equals(creativereviewuserassetvotingapprovalentity.getApprovalUserId())
               )
            {
                 result = true;
            }
        }
        
        return result;
    }


    /**
     * Folds the review id, asset id, version and user id in that order with the multiplier 31,
     * with null ids adding 0. With all ids null and version 0 it yields 31^4 = 923521. Equal
     * objects hash alike because the same four fields drive equals.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_creativeReviewId == null) ? 0 : _creativeReviewId.hashCode());
        result = prime * result + ((_assetId == null) ? 0 : _assetId.hashCode());
        result = prime * result + _approvalVersion;
        result = prime * result + ((_approvalUserId == null) ? 0 : _approvalUserId.hashCode());
        
        return result;
    }


}
