package com.eldanex.entity;

/**
 * A {@link TeamsIdentifier} whose id is a number (database sequence ids of users, groups,
 * policies, jobs, ...); its id string is the decimal form of the number.
 */
public class TeamsNumberIdentifier extends TeamsIdentifier implements Comparable<TeamsNumberIdentifier>
{
	private static final long serialVersionUID = 1L;

	private Long teamsNumberId;

	public TeamsNumberIdentifier()
	{
	}

	public TeamsNumberIdentifier(Long id)
	{
		this.teamsNumberId = id;
	}

	public TeamsNumberIdentifier(long id)
	{
		this.teamsNumberId = Long.valueOf(id);
	}

	/**
	 * An identifier from the decimal form of its number.
	 */
	public TeamsNumberIdentifier(String id)
	{
		this.teamsNumberId = id == null ? null : Long.valueOf(id.trim());
	}

	public Long getTeamsNumberId()
	{
		return teamsNumberId;
	}


	public void setTeamsNumberId(Long teamsNumberId)
	{
		this.teamsNumberId = teamsNumberId;
	}

	@Override
	public String asString()
	{
		return teamsNumberId == null ? null : teamsNumberId.toString();
	}

	@Override
	public void setTeamsId(String id)
	{
		this.teamsNumberId = id == null ? null : Long.valueOf(id.trim());
	}

	/**
	 * @return the number (the same as {@link #getTeamsNumberId()})
	 */
	public Long asLong()
	{
		return teamsNumberId;
	}

	/**
	 * Orders by number; an identifier without a number comes first.
	 */
	public int compareTo(TeamsNumberIdentifier other)
	{
		if (teamsNumberId == null)
		{
			return other.teamsNumberId == null ? 0 : -1;
		}
		return other.teamsNumberId == null ? 1 : teamsNumberId.compareTo(other.teamsNumberId);
	}
}
