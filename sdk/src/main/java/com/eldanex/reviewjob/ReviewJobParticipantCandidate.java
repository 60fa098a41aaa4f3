/*
 * Serializable record of a user who can be added to a review job: the user id, full name and
 * e-mail address. The fields start null and pass through plain accessors.
 */
package com.eldanex.reviewjob;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * A user who may be added to a review job.
 */
public class ReviewJobParticipantCandidate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A UserIdentifier, whereas ReviewJobParticipant can also take its user id as a String.
	 */
	private UserIdentifier id;
	private String fullName;
	private String userEmailAddress;

	public UserIdentifier getId()
	{
		return id;
	}

	public void setId(UserIdentifier id)
	{
		this.id = id;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getUserEmailAddress()
	{
		return userEmailAddress;
	}

	public void setUserEmailAddress(String userEmailAddress)
	{
		this.userEmailAddress = userEmailAddress;
	}
}
