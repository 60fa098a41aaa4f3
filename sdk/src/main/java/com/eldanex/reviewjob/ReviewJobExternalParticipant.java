package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * A participant of a review job from outside the system (a Hightail reviewer), known by e-mail address.
 */
public class ReviewJobExternalParticipant implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String fullName;
	private String emailAddress;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
}
