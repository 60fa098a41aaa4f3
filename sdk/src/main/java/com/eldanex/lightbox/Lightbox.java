/*
 * Holds one lightbox as callers see it: its numeric id, a user id, the last update date, and its
 * name and description, each read and written through a plain getter and setter. Every field
 * starts null. The class is Serializable, so it can be returned across the remote LightboxService.
 */
package com.eldanex.lightbox;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.util.Date;

/**
 * The lightbox of com.eldanex.lightbox (the members its callers use).
 */
public class Lightbox implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private UserIdentifier userId;
	private Date updateDate;
	private String name;
	private String description;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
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

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
