/*
 * Value key for one participant, equal to another when both the user id and the source id match,
 * nulls included.
 */
package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * Identifies a participant by user id and the source (quick list or user) it came from.
 */
public class ReviewJobParticipantSourceIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String sourceId;

	public ReviewJobParticipantSourceIdentifier()
	{
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ReviewJobParticipantSourceIdentifier))
		{
			return false;
		}
		ReviewJobParticipantSourceIdentifier other = (ReviewJobParticipantSourceIdentifier) o;
		// Each field is compared with null handling, so two identifiers with null in the same
		// field are equal.
		return (userId == null ? other.userId == null : userId.equals(other.userId))
			&& (sourceId == null ? other.sourceId == null : sourceId.equals(other.sourceId));
	}

	@Override
	public int hashCode()
	{
		// Combines the two hashes as user*31+source, consistent with equals; for userId "a" (hash
		// 97) and a null sourceId this gives 3007.
		return (userId == null ? 0 : userId.hashCode()) * 31 + (sourceId == null ? 0 : sourceId.hashCode());
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}
}
