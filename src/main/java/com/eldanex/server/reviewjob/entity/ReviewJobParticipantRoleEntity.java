/*
 * Stores one role held by one user in one review job, as a role id and a role name taken from a
 * ReviewJobRole by populateEntityFromObject. Identity is the triple of job, user and role id. The
 * name is carried along but ignored by equals and hashCode, so two entities that differ only in
 * role name count as the same.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;

public class ReviewJobParticipantRoleEntity
  implements TeamsEntity, Serializable
{
  
  private TeamsIdentifier _reviewJobId;
  private UserIdentifier _userId;
  /**
   * Copied from role.getId(); it must be non-null for this entity to equal any object.
   */
  private Integer _roleId;
  private String _roleName;
  
  
  /**
   * @param reviewJobId The reviewJobId to set.
   */
  public void setReviewJobId(TeamsIdentifier reviewJobId)
  {
    _reviewJobId = reviewJobId;
  }
  /**
   * @return Returns the reviewJobId.
   */
  public TeamsIdentifier getReviewJobId()
  {
    return _reviewJobId;
  }
    
  /**
   * @param userId The userId to set.
   */
  public void setUserId(UserIdentifier userId)
  {
    _userId = userId;
  }
  
  /**
   * @return Returns the userId.
   */
  public UserIdentifier getUserId()
  {
    return _userId;
  }
  
  
  /**
   * @param roleId The roleId to set.
   */
  public void setRoleId(Integer roleId)
  {
    _roleId = roleId;
  }
  
  /**
   * @return Returns the roleId.
   */
  public Integer getRoleId()
  {
    return _roleId;
  }

  /**
   * @param roleName The roleName to set.
   */
  public void setRoleName(String roleName)
  {
    _roleName = roleName;
  }

  /**
   * @return Returns the roleName.
   */
  public String getRoleName()
  {
    return _roleName;
  }
  
  /* (non-Javadoc)
   * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
   */
  public TeamsIdentifier getEntityId()
  {
    return null;
  }
  
  
	public boolean equals(Object object) 
	{
	   boolean result = false;

	   if((object == null) || (object.getClass() != this.getClass())) 
	   {
		   result = false;
	   }
	   else 
	   {
		   ReviewJobParticipantRoleEntity roleEntity = (ReviewJobParticipantRoleEntity ) object;
		   // All three keys must be set on this side; a missing job, user or role id makes the
		   // entity equal no object.
		   if  (_reviewJobId != null && _reviewJobId.equals(roleEntity.getReviewJobId()) && 
				_userId != null && _userId.equals(roleEntity.getUserId()) && 
				_roleId != null && _roleId.equals(roleEntity.getRoleId()))
		   {        
			   result = true;
		   }

	   }
	   return result;
	}


  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals, each null counting as 0. With all three null the result is
    // 31 * 31 * 31 = 29791.
    result = prime * result + ((_reviewJobId == null) ? 0 : _reviewJobId.hashCode());
    result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
		result = prime * result + ((_roleId == null) ? 0 : _roleId.hashCode());
    return result;
  }

  /**
   * populate entity from object
   */
  public void populateEntityFromObject(TeamsIdentifier reviewJobId, UserIdentifier userId, ReviewJobRole role)
  {
    // role must be non-null because its id and name are read directly; the job and user ids are
    // stored as given.
    setReviewJobId(reviewJobId);
    setUserId(userId);
    setRoleId(role.getId());
    setRoleName(role.getName());
  }
  
}
