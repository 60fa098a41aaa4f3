/*
 * Serializable bean for a notification template. Its content is the frame that message text is
 * filled into by OtmmNotificationHelper.replaceTokens, and OtmmNotificationServices fetches the
 * default template by name.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A notification template: the HTML frame notifications are filled into.
 */
public class OtmmNotificationTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	private String content;
	/**
	 * Starts as false until setEditable is called. Nothing in this class checks it before the
	 * other setters change the template.
	 */
	private boolean editable;

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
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

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
}
