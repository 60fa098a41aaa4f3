package com.eldanex.user;

import java.io.Serializable;

/**
 * The person behind a user: names, e-mail, business unit and the participant asset (uoi) that
 * holds the person's record.
 */
public class ParticipantData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String teamsUserId;
	private String uoiId;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String businessUnitId;

	public ParticipantData()
	{
	}

	public String getTeamsUserId()
	{
		return teamsUserId;
	}

	public void setTeamsUserId(String teamsUserId)
	{
		this.teamsUserId = teamsUserId;
	}

	/**
	 * @return the id of the user this participant belongs to (same as {@link #getTeamsUserId()})
	 */
	public String getUserId()
	{
		return teamsUserId;
	}

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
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

	/**
	 * @return first and last name joined by a space, leaving out a missing part
	 */
	public String getFirstAndLastName()
	{
		StringBuilder sb = new StringBuilder();
		if (firstName != null)
		{
			sb.append(firstName.trim());
		}
		if (lastName != null)
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(lastName.trim());
		}
		return sb.toString();
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getBusinessUnitId()
	{
		return businessUnitId;
	}

	public void setBusinessUnitId(String businessUnitId)
	{
		this.businessUnitId = businessUnitId;
	}
}
