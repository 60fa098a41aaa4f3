package com.eldanex.server.preference.entity;

/**
 * One section of a user's personalisation (table USER_P13N): the user, the id of the XML
 * section (e.g. the client's settings of one screen) and the section's XML, as bytes.
 */
public class UserP13NEntity
{
	private Long id;
	private String userId;
	private String xmlSectionId;
	private byte[] xmlData;

	public UserP13NEntity()
	{
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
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

	public byte[] getXmlData()
	{
		return xmlData;
	}

	public void setXmlData(byte[] xmlData)
	{
		this.xmlData = xmlData;
	}
}
