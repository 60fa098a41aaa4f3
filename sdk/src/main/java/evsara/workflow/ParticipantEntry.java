/*
 * Serializable value holder for one participant, set through the three-argument constructor or
 * through setters.
 */
package evsara.workflow;

import java.io.Serializable;

/**
 * A participant of a legacy workflow topic: party id, full name and comment count.
 */
public class ParticipantEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String partyId;
	private String fullName;
	/**
	 * Plain int, 0 until set; nothing here stops a negative count.
	 */
	private int commentCount;

	public ParticipantEntry()
	{
	}

	/**
	 * Stores the three values as given, without null or range checks.
	 */
	public ParticipantEntry(String partyId, String fullName, int commentCount)
	{
		this.partyId = partyId;
		this.fullName = fullName;
		this.commentCount = commentCount;
	}

	public String getPartyId()
	{
		return partyId;
	}

	public void setPartyId(String partyId)
	{
		this.partyId = partyId;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public int getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(int commentCount)
	{
		this.commentCount = commentCount;
	}
}
