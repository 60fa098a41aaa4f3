/*
 * Stores one review comment on an asset version, optionally with an approval state and a
 * document-level flag, and converts it to a ReviewJobAssetReviewComment. equals and hashCode rest
 * on task, asset, user and comment text, not on the numeric _id. Two entities with different ids
 * but the same text from the same user on the same task and asset therefore compare equal, which
 * decides how they behave in sets and as map keys. ReviewJobAssetApprovalEntity.populateComment
 * fills most fields of an instance from an approval.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ReviewJobAssetCommentEntity
       implements Serializable
{

  /**
   * populateObjectFromEntity wraps this value in a TeamsNumberIdentifier exactly as stored, null
   * included.
   */
  private Long _id;
  private TeamsIdentifier _reviewJobId;
  private TeamsIdentifier _taskId;
  private AssetIdentifier _assetId;
  private UserIdentifier _userId;
  private TeamsIdentifier _originalId;
  private Integer _assetVersion;
  private Date _reviewDate;
  private String _fullName;
  private String _comment;
  private ReviewJobAssetApprovalState _approvalState;
  private Boolean _docLevelApproval;
  
  public void setId(Long id)
  {
    _id = id;
  }
  
  public Long getId()
  {
    return(_id);
  }
  
  public void setReviewJobId(TeamsIdentifier reviewJobId)
  {
    _reviewJobId = reviewJobId;
  }
  
  public TeamsIdentifier getReviewJobId()
  {
    return(_reviewJobId);
  }
  
  public void setTaskId(TeamsIdentifier taskId)
  {
    _taskId = taskId;
  }
  
  public TeamsIdentifier getTaskId()
  {
    return(_taskId);
  }
  
  public void setAssetId(AssetIdentifier assetId)
  {
    _assetId = assetId;
  }
  
  public AssetIdentifier getAssetId()
  {
    return(_assetId);
  }
  
  
  public void setUserId(UserIdentifier userId)
  {
    _userId = userId;
  }
  
  public UserIdentifier getUserId()
  {
    return(_userId);
  }

  public void setOriginalId(TeamsIdentifier originalId)
  {
    _originalId = originalId;
  }
  
  public TeamsIdentifier getOriginalId()
  {
    return(_originalId);
  }
  
  public void setAssetVersion(Integer version)
  {
    _assetVersion = version;
  }
  
  public Integer getAssetVersion()
  {
    return(_assetVersion);
  }

  public void setReviewDate(Date date)
  {
    _reviewDate = date;
  }
  
  public Date getReviewDate()
  {
    return(_reviewDate);
  }
  
  public void setReviewComment(String comment)
  {
    _comment = comment;
  }
  
  public String getReviewComment()
  {
    return(_comment);
  }

  public void setFullName(String userFullName)
  {
    _fullName = userFullName;
  }

  public String getFullName()
  {
    return(_fullName);
  }

  public void setApprovalState(ReviewJobAssetApprovalState approvalState)
  {
    _approvalState = approvalState;
  }
  
  public ReviewJobAssetApprovalState getApprovalState()
  {
    return(_approvalState);
  }

  public void setDocLevelApproval(Boolean yesNo)
  {
    _docLevelApproval = yesNo;
  }
  
  /**
   * The getter substitutes false for an unset flag, so callers, including
   * populateObjectFromEntity, never see null; the stored field itself stays null.
   */
  public Boolean isDocLevelApproval()
  {
    Boolean defaultValue = false;
    if (_docLevelApproval == null)
    {
      return(defaultValue);
    }
    return(_docLevelApproval);
  }
  
  /**
   * equals - two comments are equal when task, asset, user and comment text
   *          are all set and match
   */
  public boolean equals(Object object) 
  {
    boolean result = false;

    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base-class instance, which keeps equals symmetric.
    if((object == null) || (object.getClass() != this.getClass())) 
    {
      result = false;
    }
    else 
    {
      ReviewJobAssetCommentEntity rvAsset = (ReviewJobAssetCommentEntity ) object;
      // Each of the four fields must be non-null on this side. An entity with any of them unset
      // equals no object, itself included.
      if  (_taskId != null && _taskId.equals(rvAsset.getTaskId()) && 
          _assetId != null && _assetId.equals(rvAsset.getAssetId()) &&
          _userId != null && _userId.equals(rvAsset.getUserId()) &&
          _comment != null && _comment.equals(rvAsset.getReviewComment())   ) 
      {
        result = true;
      }
    }
    return result;
  }

  /**
   * hashCode - built from the same fields that equals compares
   */
  public int hashCode()
  {
    // Objects.hash accepts nulls. Equal entities share all four non-null values, so they always
    // get equal hashes.
    return Objects.hash(_taskId, _assetId, _userId, _comment);
  }
  
 
  /**
   * Final approval is read through isDocLevelApproval, so it is false when the flag was never set.
   */
  public ReviewJobAssetReviewComment populateObjectFromEntity()
  {
    ReviewJobAssetReviewComment object = new ReviewJobAssetReviewComment();
    object.setId(new TeamsNumberIdentifier(getId()));
    object.setTaskId(getTaskId());
    object.setReviewJobId(getReviewJobId());
    object.setUserId(getUserId());
    object.setUserFullName(getFullName());
    object.setAssetId(getAssetId());
    object.setOriginalAssetId(getOriginalId());
    object.setAssetVersion(getAssetVersion());
    object.setCommentDate(getReviewDate());
    object.setComment(getReviewComment());
    object.setFinalApproval(isDocLevelApproval());
    // The approval state is copied only when it is present and its getId() is non-null. Otherwise
    // the result keeps whatever approval state ReviewJobAssetReviewComment starts with.
    Integer approvalId = null;
    if (getApprovalState() != null)
    {
      approvalId = getApprovalState().getId();
      if (approvalId != null)
      {
          object.setApprovalState(getApprovalState());
      }
    }
    return(object);
  }
  
}
