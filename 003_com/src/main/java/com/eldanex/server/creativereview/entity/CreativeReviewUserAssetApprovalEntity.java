/*
 * Records one user's approval of one asset within a creative review: the version approved, the
 * state as an int id, the time, and the approver's full name. Setters store values as given with
 * no checks. CreativeReviewUserAssetVotingApprovalEntity holds the same set of fields as a
 * separate type.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewUserAssetApprovalEntity implements TeamsEntity, Serializable {

    private TeamsIdentifier _creativeReviewId;
    private UserIdentifier _approvalUserId;
    private AssetIdentifier _assetId;
    /**
     * Primitive ints, so an unset version or state id reads as 0, and that cannot be told apart
     * from an explicit 0.
     */
    private int _approvalVersion;
    private int _approvalStateId;
    private Date _approvalTimestamp;
    /**
     * Stored alongside _approvalUserId; nothing here checks that this name belongs to that user.
     */
    private String _approverFullName;

    public CreativeReviewUserAssetApprovalEntity() {
    }

    public void setCreativeReviewId(TeamsIdentifier crId) {
        _creativeReviewId = crId;
    }
    
    public TeamsIdentifier getCreativeReviewId() {
        return _creativeReviewId;
    }

    public void setApprovalUserId(UserIdentifier userId) {
        _approvalUserId = userId;
    }

    public UserIdentifier getApprovalUserId() {
        return _approvalUserId;
    }

    public void setAssetId(AssetIdentifier assetId) {
        _assetId = assetId;
    }
    
    public AssetIdentifier getAssetId() {
        return _assetId;
    }
    
    public void setApprovalVersion(int version) {
        _approvalVersion = version;
    }

    public int getApprovalVersion() {
        return _approvalVersion;
    }

    public void setApprovalStateId(int status) {
        _approvalStateId = status;
    }

    public int getApprovalStateId() {
        return _approvalStateId;
    }

    public void setApprovalTimestamp(Date now) {
        _approvalTimestamp = now;
    }

    public Date getApprovalTimestamp() {
        return _approvalTimestamp;
    }
      
    @Override
    public TeamsIdentifier getEntityId() {
        // Returns null, so no single TeamsIdentifier stands for this record; its review, user and
        // asset ids are kept in their own fields.
        return null;
    }

    /**
     * @return the approver's full name
     */
    public String getApproverFullName() {
        return _approverFullName;
    }

    /**
     * @param name the approver's full name
     */
    public void setApproverFullName(String name) {
        _approverFullName = name;
    }
}
