/*
 * Holds one approval given on an asset in a review job and converts it two ways. populateComment
 * copies the approval's identifiers, date and comment text into a linked comment entity.
 * populateObjectFromEntity builds a ReviewJobAssetApprovalInfo for callers outside the entity
 * layer. Fields are plain nullable references filled through setters. populateComment should
 * therefore run after the identifier, version, date and comment setters, or the comment entity
 * receives whatever nulls are still present.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalInfo;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class ReviewJobAssetApprovalEntity
  implements Serializable
{

  private TeamsIdentifier _reviewJobId;
  private TeamsIdentifier _taskId;
  private AssetIdentifier _assetId;
  private UserIdentifier _userId;
  private TeamsIdentifier _originalId;
  private Integer _assetVersion;
  private Date    _approvalDate;
  private String _fullName;
  private ReviewJobAssetApprovalState _approvalState;
  private Boolean  _docLevelApproval;
  private String  _approvalComment;
  /**
   * Created by populateComment when an approval comment exists; otherwise it stays null unless set
   * directly.
   */
  private ReviewJobAssetCommentEntity _reviewComment;
  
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

  public void setApprovalDate(Date date)
  {
    _approvalDate = date;
  }
  
  public Date getApprovalDate()
  {
    return(_approvalDate);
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
  
  public Boolean isDocLevelApproval() 
  {
    return(_docLevelApproval);
  }

  public void setApprovalComment(String comment)
  {
    _approvalComment = comment;
  }
  
  public String getApprovalComment()
  {
    return(_approvalComment);
  }

  public void setReviewComment(ReviewJobAssetCommentEntity commentEntity)
  {
    _reviewComment = commentEntity;
  }
  
  public ReviewJobAssetCommentEntity getReviewComment()
  {
    return(_reviewComment);
  }

  /**
   * Mirrors this approval onto its comment entity, so the text is stored under the same review
   * job, task, asset, version, original id and user. The approval date becomes the comment's
   * review date. Full name, approval state and the document-level flag are not copied.
   */
  public void populateComment()
  {
    // With no comment text there is nothing to mirror, so an attached _reviewComment is left
    // untouched and no new one is created.
    if (_approvalComment == null)
    {
      return;
    }
    // A comment entity that is already attached is reused, and its id is kept because setId is
    // never called here; a new one is created only when none exists.
    if (_reviewComment == null)
    {
      _reviewComment = new ReviewJobAssetCommentEntity();
    }
    _reviewComment.setReviewComment(getApprovalComment());
    _reviewComment.setAssetId(getAssetId());
    _reviewComment.setAssetVersion(getAssetVersion());
    _reviewComment.setOriginalId(getOriginalId());
    _reviewComment.setReviewJobId(getReviewJobId());
    _reviewComment.setTaskId(getTaskId());
    _reviewComment.setUserId(getUserId());
    _reviewComment.setReviewDate(getApprovalDate());
  }
  
    /**
     * populate object from entity
     */
    public ReviewJobAssetApprovalInfo populateObjectFromEntity()
    {
      ReviewJobAssetApprovalInfo object = new ReviewJobAssetApprovalInfo();
      object.setApprovalDate(getApprovalDate());
      object.setComment(getApprovalComment());
      object.setApprovalUser(getFullName());
      object.setApprovalState(getApprovalState());
      // A null flag maps to false, so the info object always gets a definite true or false for
      // final approval.
      if (isDocLevelApproval() == null)
      {
        object.setFinalApproval(false);
      }
      else
      {
        object.setFinalApproval(isDocLevelApproval());
      }
      // The user appears in the info object only as the full name set above; user id, original id
      // and asset version are not passed on.
      object.setAssetId(getAssetId());
      object.setTaskId(getTaskId());
      object.setReviewJobId(getReviewJobId());
      return(object);
    }  
  
}
