/*
 * Serializable bean for a named preference template. It records who created the template and when,
 * and the XML section that holds its preferences. It is built with the no-argument constructor and
 * filled through setters.
 */
package com.eldanex.preference;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A user preference template: a named set of preferences (an XML section) that users can be given.
 */
public class UserPreferenceTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	/**
	 * The getter returns the stored Date itself, so a caller that changes it changes this
	 * template's date.
	 */
	private Date createDate;
	private UserIdentifier createUserId;
	/**
	 * Held separately from createUserId; the class never sets either one from the other.
	 */
	private UserIdentifier userId;
	/**
	 * The id of the XML section of preferences this template stands for, held as a string.
	 */
	private String xmlSectionId;

	public UserPreferenceTemplate()
	{
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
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

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public UserIdentifier getCreateUserId()
	{
		return createUserId;
	}

	public void setCreateUserId(UserIdentifier createUserId)
	{
		this.createUserId = createUserId;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public String getXmlSectionId()
	{
		return xmlSectionId;
	}

	public void setXmlSectionId(String xmlSectionId)
	{
		this.xmlSectionId = xmlSectionId;
	}
}
