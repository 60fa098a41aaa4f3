/*
 * Stores one participant of a review job: the user, three name fields and the roles they hold.
 * populateEntityFromObject fills it from a ReviewJobParticipant plus a review job id passed in
 * separately, turning the role list into a set. populateObjectFromEntity turns the set back into a
 * list but does not carry the review job id into the result. Identity is the pair of review job
 * and user, so in hashed collections a user appears once per job.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ReviewJobParticipantEntity
  implements TeamsEntity, Serializable
{
  private TeamsIdentifier _reviewJobId;
  private UserIdentifier _userId;
  private String _fullName;
  private String _firstName;
  private String _lastName;
  /**
   * When filled by populateEntityFromObject this is a HashSet. Duplicate roles are dropped and
   * list order is not kept across a round trip.
   */
  private Set <ReviewJobRole> _roleSet;
  
  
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

  /* (non-Javadoc)
   * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
   */
  public TeamsIdentifier getEntityId()
  {
    // No single identifier is exposed; equality uses the review job and user instead.
    return null;
  }
  
  /**
   * @param fullName The fullName to set.
   */
  public void setFullName(String fullName)
  {
    _fullName = fullName;
  }
  
  /**
   * @return Returns the fullName.
   */
  public String getFullName()
  {
    return _fullName;
  }
  
  /**
   * @param firstName The firstName to set.
   */
  public void setFirstName(String firstName)
  {
    _firstName = firstName;
  }
  
  /**
   * @return Returns the firstName.
   */
  public String getFirstName()
  {
    return _firstName;
  }
  
  /**
   * @param lastName The lastName to set.
   */
  public void setLastName(String lastName)
  {
    _lastName = lastName;
  }

  /**
   * @return Returns the lastName.
   */
  public String getLastName()
  {
    return _lastName;
  }

  /**
   * @return Returns the roleSet.
   */
  public Set<ReviewJobRole> getRoleSet()
  {
    return _roleSet;
  }
  
  /**
   * @param roleSet The roleSet to set.
   */
  public void setRoleSet(Set<ReviewJobRole> roleSet)
  {
    _roleSet = roleSet;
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
		   ReviewJobParticipantEntity participantEntity = (ReviewJobParticipantEntity ) object;
		   // Both the job id and the user id must be non-null on this side; names and roles play
		   // no part in equality.
		   if  (_reviewJobId != null && _reviewJobId.equals(participantEntity.getReviewJobId()) && 
				_userId != null && _userId.equals(participantEntity.getUserId()))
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
    // Hashes the same two fields that equals compares, each null counting as 0.
    result = prime * result + ((_reviewJobId == null) ? 0 : _reviewJobId.hashCode());
    result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
    return result;
  }

  
  public void populateEntityFromObject(TeamsIdentifier reviewJobId, ReviewJobParticipant participant)
  {
    // The job id comes from the argument rather than from the participant, and it is stored even
    // when null.
    setReviewJobId(reviewJobId);
    setUserId(participant.getUserId());
    setFullName(participant.getFullName());
    setFirstName(participant.getFirstName());
    setLastName(participant.getLastName());
    // A null role list leaves _roleSet unchanged, which is null on a fresh entity.
    if (participant.getRoleList() != null)
    {
      setRoleSet(new HashSet<ReviewJobRole>(participant.getRoleList()));
    }
  }
    
  /**
   * populate object from entity
   */
  public ReviewJobParticipant populateObjectFromEntity()
  {
    ReviewJobParticipant object = new ReviewJobParticipant();
    object.setUserId(getUserId());
    object.setFullName(getFullName());
    object.setFirstName(getFirstName());
    object.setLastName(getLastName());

    // A null set leaves the result's role list at whatever ReviewJobParticipant starts with.
    if (getRoleSet() != null)
    {
      object.setRoleList(new ArrayList<ReviewJobRole>(getRoleSet()));
    }
    return(object);
  }
  
   

}
