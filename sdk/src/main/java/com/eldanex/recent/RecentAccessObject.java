/*
 * Serializable record of one access by a user: what was accessed, by whom, when, the object's type
 * and a note.
 */
package com.eldanex.recent;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import java.util.Date;

/**
 * The recent access object of com.eldanex.recent (the members its callers use).
 */
public class RecentAccessObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The accessed object's identifier. objectType beside it is a plain string, not the
	 * RecentAccessObjectType enum, so any value is accepted.
	 */
	private AssetIdentifier id;
	private UserIdentifier userId;
	/**
	 * Stored and returned as the same Date object with no copy, so a change made through either
	 * side shows in both.
	 */
	private Date accessDate;
	private String objectType;
	private String accessNote;

	public AssetIdentifier getId()
	{
		return id;
	}

	public void setId(AssetIdentifier id)
	{
		this.id = id;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public Date getAccessDate()
	{
		return accessDate;
	}

	public void setAccessDate(Date accessDate)
	{
		this.accessDate = accessDate;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public String getAccessNote()
	{
		return accessNote;
	}

	public void setAccessNote(String accessNote)
	{
		this.accessNote = accessNote;
	}

}
