/*
 * Bundles one participant's list of ReviewJob objects with the participant's id, first and last
 * name and e-mail address, all filled through setters.
 */
package com.eldanex.reviewjob;

import java.io.Serializable;
import java.util.List;

/**
 * The review jobs of one participant, with the participant's name and e-mail address.
 */
public class ParticipantJobs implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Typed as ReviewJobParticipantSourceIdentifier rather than the UserIdentifier used for users
	 * in ReviewJob.
	 */
	private ReviewJobParticipantSourceIdentifier participantId;
	/**
	 * Null until set; the setter keeps the caller's list itself, so later changes to that list
	 * show here.
	 */
	private List<ReviewJob> reviewJobs;
	private String firstName;
	private String lastName;
	private String emailAddress;

	public ReviewJobParticipantSourceIdentifier getParticipantId()
	{
		return participantId;
	}

	public void setParticipantId(ReviewJobParticipantSourceIdentifier participantId)
	{
		this.participantId = participantId;
	}

	public List<ReviewJob> getReviewJobs()
	{
		return reviewJobs;
	}

	public void setReviewJobs(List<ReviewJob> reviewJobs)
	{
		this.reviewJobs = reviewJobs;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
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
