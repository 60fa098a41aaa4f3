package com.eldanex.export;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A named list of things to export (assets, searches, sets), owned by a user and public or
 * private, with the default transformer to run per content type.
 */
public class ExportList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private boolean isPublic;
	private String description;
	private String notes;
	private UserIdentifier ownerUserId;
	private String state;
	private Date createDate;
	private Date updateDate;
	private List<ExportElement> elementList = new ArrayList<ExportElement>();
	private Map<String, TransformerArguments> defaultAssetTransformerMap;

	public ExportList(String name, boolean isPublic, String description, String notes)
	{
		this.name = name;
		this.isPublic = isPublic;
		this.description = description;
		this.notes = notes;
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

	public boolean isPublic()
	{
		return isPublic;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNotes()
	{
		return notes;
	}

	public UserIdentifier getOwnerUserId()
	{
		return ownerUserId;
	}

	public void setOwnerUserId(UserIdentifier ownerUserId)
	{
		this.ownerUserId = ownerUserId;
	}

	/**
	 * @return the list's state (e.g. "NORMAL", or locked while an export runs)
	 */
	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	/**
	 * @return the elements of the list (never null unless set so)
	 */
	public List<ExportElement> getElementList()
	{
		return elementList;
	}

	public void setElementList(List<ExportElement> elementList)
	{
		this.elementList = elementList;
	}

	/**
	 * @return the default transformer per content type, or null when there is none
	 */
	public Map<String, TransformerArguments> getDefaultAssetTransformerMap()
	{
		return defaultAssetTransformerMap;
	}

	public void setDefaultAssetTransformerMap(Map<String, TransformerArguments> defaultAssetTransformerMap)
	{
		this.defaultAssetTransformerMap = defaultAssetTransformerMap;
	}
}
