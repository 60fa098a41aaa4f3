/*
 * Storage form of an external review participant: it holds the review job id with the email
 * address, user id and full name, and converts to and from the transport object. Equality and
 * hashing rest on the review job id and the email address alone.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobExternalParticipant;

import java.io.Serializable;

public class ReviewJobExternalParticipantEntity implements Serializable
{
    private TeamsIdentifier _reviewJobId               = null;
    private String          _emailAddress              = null;
    private String          _userId                    = null;
    private String          _fullName                  = null;

    public void setReviewJobId(TeamsIdentifier reviewJobId)
    {
        _reviewJobId = reviewJobId;
    }

    public void setEmailAddress(String emailAddress)
    {
        _emailAddress = emailAddress;
    }

    public void setUserId(String userId)
    {
        _userId = userId;
    }

    public void setFullName(String fullName)
    {
        _fullName = fullName;
    }

    public TeamsIdentifier getReviewJobId() {

        return _reviewJobId;
    }

    public String getEmailAddress()
    {
        return _emailAddress;
    }

    public String getUserId()
    {
        return _userId;
    }

    public String getFullName()
    {
        return _fullName;
    }
    
    /**
     * Equal only when the classes match exactly and both this instance's review job id and email
     * address are non-null and equal to the other's; user id and full name play no part, so two
     * entries for the same job and email count as duplicates.
     */
    public boolean equals( Object object )
    {
    	boolean result = false;

    	if ((object != null) && (object.getClass() == this.getClass()))
    	{
    	    ReviewJobExternalParticipantEntity extParticipant = (ReviewJobExternalParticipantEntity) object;

    		if ((_reviewJobId != null&& _reviewJobId.equals(extParticipant.getReviewJobId())) &&
                        (_emailAddress != null&& _emailAddress.equals(extParticipant.getEmailAddress()))) {

    			result = true;
            }
    	}
    	else
    	{
    		result = false;
    	}

    	return result;
    }
    
    /**
     * Mixes the same two fields as equals, id first and then email, with multiplier 31, and a null
     * field adds 0; e.g. both null gives 31 * (31 * 1 + 0) + 0 = 961.
     */
    public int hashCode()
    {
    	final int prime = 31;
    	int result = 1;
    	
    	result = prime * result + ((_reviewJobId == null) ? 0 : _reviewJobId.hashCode());
    	result = prime * result + ((_emailAddress == null) ? 0 : _emailAddress.hashCode());
    	
    	return result;
    }

    /**
     * The review job id comes from the argument, not from the participant; extParticipant must be
     * non-null, because its getters are called directly.
     */
    public void populateEntityFromObject(TeamsIdentifier reviewJobId, ReviewJobExternalParticipant extParticipant ) {

        this.setReviewJobId(reviewJobId);
        this.setEmailAddress(extParticipant.getEmailAddress());
        this.setUserId(extParticipant.getUserId());
        this.setFullName(extParticipant.getFullName());
    }

    /**
     * The returned object gets email, user id and full name but no review job id, which is kept
     * only on the entity.
     */
    public ReviewJobExternalParticipant populateObjectFromEntity( ) {

        ReviewJobExternalParticipant object = new ReviewJobExternalParticipant();
        object.setEmailAddress(this.getEmailAddress());
        object.setUserId(this.getUserId());
        object.setFullName(this.getFullName());

        return object;
    }

}
