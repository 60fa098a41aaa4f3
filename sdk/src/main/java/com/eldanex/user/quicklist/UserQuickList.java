/*
 * Serializable bean describing a quick list: its identifier, name, description, owner id and
 * display name, module id, public flag and creation date. The public flag is held once as a
 * boolean but is exposed under two property names, publicList as a boolean and isPublic as a
 * "Y"/"N" string, so writing either changes what both read.
 */
package com.eldanex.user.quicklist;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A quick list: a named list of users a user keeps for a module.
 */
public class UserQuickList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier listId;
	private String name;
	private String description;
	private UserIdentifier ownerUserId;
	private String ownerName;
	private String moduleId;
	/**
	 * Single backing field for isPublicList and getIsPublic; false on a new instance.
	 */
	private boolean publicList;
	/**
	 * The Date object passed in is stored and returned as the same reference.
	 */
	private Date createDate;

	public UserQuickList()
	{
	}

	public TeamsIdentifier getListId()
	{
		return listId;
	}

	public void setListId(TeamsIdentifier listId)
	{
		this.listId = listId;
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

	public UserIdentifier getOwnerUserId()
	{
		return ownerUserId;
	}

	public void setOwnerUserId(UserIdentifier ownerUserId)
	{
		this.ownerUserId = ownerUserId;
	}

	public String getOwnerName()
	{
		return ownerName;
	}

	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}

	public boolean isPublicList()
	{
		return publicList;
	}

	public void setPublicList(boolean publicList)
	{
		this.publicList = publicList;
	}

	/** The public flag as stored, "Y" or "N" (the HQL of UserQuickListStorageManager names it isPublic). */
	public String getIsPublic()
	{
		return publicList ? "Y" : "N";
	}

	public void setIsPublic(String isPublic)
	{
		// Any value other than "Y" or "y", including null, sets false; calling equalsIgnoreCase on
		// the literal keeps a null argument from throwing. Example: "y" gives true, "N" or "yes"
		// give false.
		this.publicList = "Y".equalsIgnoreCase(isPublic);
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}
}
