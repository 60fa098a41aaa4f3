package com.eldanex.server.preference.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

/**
 * The UserPreferenceTemplate entity contains detail {@link UserPreferenceTemplate} specific persistence logic. Allow
 * to update/create and query the user preference template entity
 * 
 * Blob is manipulated using {@link Blob}.
 * 
 */
public class PreferenceTemplateEntity implements TeamsEntity
{

	/** Covered class */
	private UserPreferenceTemplate userTemplate;

	/** XML data in Blob format for Hibernate */
	private Blob xmlData;

	/** XML data */
	private byte[] byteData;

	public PreferenceTemplateEntity(UserPreferenceTemplate userTemplate)
	{
		// The wrapped template starts as a fresh object and the argument's fields are copied into
		// it, so later setter calls on this entity do not change the caller's template; a null
		// argument throws NullPointerException from copyTemplate.
		this.userTemplate = new UserPreferenceTemplate();
		setUserPreferenceTemplate(userTemplate);
	}

	/**
	 * No-argument form used when rows are loaded into entities; every property setter writes
	 * through to the wrapped template, so it must exist before any setter runs.
	 */
	public PreferenceTemplateEntity()
	{
		userTemplate = new UserPreferenceTemplate();
	}

	/**
	 * Set user preference template
	 * @param userTemplate - UserPreferenceTemplate object
	 */
	public void setUserPreferenceTemplate(UserPreferenceTemplate userTemplate)
	{
		copyTemplate(userTemplate);
	}

	/**
	 * Get user preference template
	 * @return UserPreferenceTemplate object
	 */
	public UserPreferenceTemplate getUserPreferenceTemplate()
	{
		return userTemplate;
	}

	/**
	 * Get the blob byte data
	 * 
	 * @return byte array of data
	 * @throws BaseTeamsException
	 */
	public byte[] getBlobByteData() throws BaseTeamsException
	{

		try
		{
			// Reads from xmlData, the Blob mapped for Hibernate, not from byteData; the two fields
			// are set separately and need not hold the same bytes.
			return SqlUtil.extractBytesFromBlob(xmlData);
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.default",
					"Caught SqlException and throwing BaseTeamsException", e);
		}
	}

	/**
	 * @return Returns the byteData.
	 */
	public byte[] getByteData()
	{
		return byteData;
	}

	/**
	 * @param byteData The byteData to set.
	 */
	public void setByteData(byte[] byteData)
	{
		this.byteData = byteData;
	}

	/**
	 * @return Returns the xmlData.
	 */
	public Blob getXmlData()
	{
		return xmlData;
	}

	/**
	 * @param xmlData The xmlData to set.
	 */
	public void setXmlData(Blob xmlData) throws BaseTeamsException
	{
		this.xmlData = xmlData;
	}

	/**
	 * @return Returns the xmlSectionId.
	 */
	public String getXmlSectionId()
	{
		return userTemplate.getXmlSectionId();
	}

	/**
	 * @param xmlSectionId The xmlSectionId to set.
	 */
	public void setXmlSectionId(String xmlSectionId)
	{
		userTemplate.setXmlSectionId(xmlSectionId);
	}

	/*
	 * id methods
	 */
	public Long getId()
	{
		Long id = null;
		// A template with no identifier yet maps to a null id rather than throwing.
		if (userTemplate.getId() != null)
			id = userTemplate.getId().getTeamsNumberId();
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(Long id)
	{
		// A null id is still wrapped, so the template's identifier becomes non-null even though
		// getId then unwraps it to null.
		userTemplate.setId(new TeamsNumberIdentifier(id));
	}

	/*
	 * name methods
	 */
	public String getName()
	{
		return userTemplate.getName();
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name)
	{
		userTemplate.setName(name);
	}

	/*
	 * description methods
	 */
	public String getDescription()
	{
		return userTemplate.getDescription();
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description)
	{
		userTemplate.setDescription(description);
	}

	/*
	 * create date methods
	 */
	public Date getCreateDate()
	{
		return userTemplate.getCreateDate();
	}

	/**
	 * @param createDate The createDate to set.
	 */
	public void setCreateDate(Date createDate)
	{
		userTemplate.setCreateDate(createDate);
	}

	/*
	 * create userId methods
	 */
	public String getCreateUserId()
	{
		// Throws NullPointerException when the template has no create user set.
		return userTemplate.getCreateUserId().asString();
	}

	/**
	 * @param createUserId The createUserId to set.
	 */
	public void setCreateUserId(String createUserId)
	{
		userTemplate.setCreateUserId(new UserIdentifier(createUserId));
	}

	/**
	 * Override equals
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (!(obj instanceof PreferenceTemplateEntity))
			return false;

		final PreferenceTemplateEntity preferenceTemplateEntity = (PreferenceTemplateEntity) obj;

		// Equality and hashCode depend only on the wrapped template, so blob and byte data never
		// affect them; two entities for different sections compare equal whenever their templates
		// do.
		if (!this.userTemplate.equals(preferenceTemplateEntity.userTemplate))
			return false;

		return true;
	}

	/**
	 * Override hashCode
	 */
	public int hashCode()
	{
		return userTemplate.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId()
	{
		return getUserPreferenceTemplate().getId();
	}

	/**
	 * Copies the template's fields into the covered template.
	 * @param userTemplate - UserPreferenceTemplate to copy from
	 */
	private void copyTemplate(UserPreferenceTemplate userTemplate)
	{
		// These seven fields, including xmlSectionId, are copied into the covered template.
		this.userTemplate.setCreateDate(userTemplate.getCreateDate());
		this.userTemplate.setCreateUserId(userTemplate.getCreateUserId());
		this.userTemplate.setDescription(userTemplate.getDescription());
		this.userTemplate.setId(userTemplate.getId());
		this.userTemplate.setName(userTemplate.getName());
		this.userTemplate.setUserId(userTemplate.getUserId());
		this.userTemplate.setXmlSectionId(userTemplate.getXmlSectionId());
	}

}
