/*
 * Serializable bean for one token a notification's texts may contain, as listed by
 * retrieveTokensByNotificationId.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A token that a notification's texts may hold, with what it stands for.
 */
public class OtmmNotificationToken implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	/**
	 * Links the token to the notification it belongs to, so each notification has its own set of
	 * tokens. The name is the token text, and the description says what it stands for.
	 */
	private TeamsIdentifier notificationId;
	private String name;
	private String description;

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public TeamsIdentifier getNotificationId()
	{
		return notificationId;
	}

	public void setNotificationId(TeamsIdentifier notificationId)
	{
		this.notificationId = notificationId;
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
