/*
 * Holds a user's approval of one asset in a creative review, in its voting form: review, user and
 * asset ids, approved version, state id, timestamp and the approver's full name. The fields mirror
 * CreativeReviewUserAssetApprovalEntity, but the two types share no parent beyond TeamsEntity and
 * Serializable, so neither can stand in for the other.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewUserAssetVotingApprovalEntity implements TeamsEntity, Serializable {

    private TeamsIdentifier _creativeReviewId;
    private UserIdentifier _approvalUserId;
    private AssetIdentifier _assetId;
    /**
     * Version and state id are ints and read 0 until their setters run.
     */
    private int _approvalVersion;
    private int _approvalStateId;
    /**
     * The setter keeps the Date reference it is given, without copying it.
     */
    private Date _approvalTimestamp;
    private String _approverFullName;

    public CreativeReviewUserAssetVotingApprovalEntity() {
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

    public String getApproverFullName() {
        return _approverFullName;
    }

    public void setApproverFullName(String name) {
        _approverFullName = name;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        // Returns null rather than building an identifier from the review, user or asset id.
        return null;
    }
}
