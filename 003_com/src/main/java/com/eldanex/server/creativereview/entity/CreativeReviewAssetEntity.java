/*
 * Holds the link between one asset and one creative review, with when it was recorded and the
 * approval made on it. Each setter stores its value as given, with no checks.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewAssetEntity implements TeamsEntity, Serializable {

    private TeamsIdentifier _creativeReviewId;
    private AssetIdentifier _assetId;
    /**
     * Kept apart from _approvalTimestamp. Each has its own setter, and nothing here keeps the two
     * in step.
     */
    private Date _timestamp;
    private UserIdentifier _approvalUserId;
    /**
     * Approval state is free text here, unlike the int state id in the approval entities; no value
     * is checked.
     */
    private String _approvalState;
    private Date _approvalTimestamp;
    
    public CreativeReviewAssetEntity() {
    }

    public void setCreativeReviewId(TeamsIdentifier crId) {
        _creativeReviewId = crId;
    }
    
    public TeamsIdentifier getCreativeReviewId() {
        return _creativeReviewId;
    }
    
    public void setAssetId(AssetIdentifier assetId) {
        _assetId = assetId;
    }
    
    public AssetIdentifier getAssetId() {
        return _assetId;
    }
    
    public void setTimestamp(Date now) {
        _timestamp = now;
    }
    
    public Date getTimestamp() {
        return _timestamp;
    }
      
    @Override
    public TeamsIdentifier getEntityId() {
        // Returns null, so no single TeamsIdentifier stands for this record; the review and asset
        // ids sit in their own fields.
        return null;
    }

    public void setApprovalUserId(UserIdentifier userId) {
        _approvalUserId = userId;
    }

    public UserIdentifier getApprovalUserId() {
        return _approvalUserId;
    }

    public void setApprovalState(String state) {
        _approvalState = state;
    }

    public String getApprovalState() {
        return _approvalState;
    }

    public void setApprovalTimestamp(Date now) {
        _approvalTimestamp = now;
    }

    public Date getApprovalTimestamp() {
        return _approvalTimestamp;
    }
}
