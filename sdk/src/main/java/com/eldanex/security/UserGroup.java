package com.eldanex.security;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;

/**
 * A user group: a named set of users in the group hierarchy (path and parent), with the
 * preference template, OTDS group mapping and ownership its members get.
 */
public class UserGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private TeamsNumberIdentifier parentId;
	private String path;
	private boolean parent;
	private Date createDate;
	private UserIdentifier createdBy;
	private Date lastUpdateDate;
	private UserIdentifier lastUpdatedBy;
	private String ownershipType;
	private String otdsGroupMapping;
	private TeamsNumberIdentifier preferenceTemplateId;
	private boolean hasPermissionOnSecPolicy;

	public UserGroup()
	{
	}

	public UserGroup(String name, String description, TeamsNumberIdentifier parentId)
	{
		this.name = name;
		this.description = description;
		this.parentId = parentId;
	}

	/**
	 * @return true when the given id is that of the system root user group
	 */
	public static boolean isSystemRootUserGroup(TeamsNumberIdentifier groupId)
	{
		return UserGroupConstants.SYSTEM_ROOT_USER_GROUP_ID.equalsId(groupId);
	}

	/**
	 * @return true when this is the system root user group
	 */
	public boolean isSystemRootUserGroup()
	{
		return isSystemRootUserGroup(id);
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

	public TeamsNumberIdentifier getParentId()
	{
		return parentId;
	}

	public void setParentId(TeamsNumberIdentifier parentId)
	{
		this.parentId = parentId;
	}

	/**
	 * @return the group's path in the hierarchy (names from the root down)
	 */
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * @return true when the group has child groups
	 */
	public boolean isParent()
	{
		return parent;
	}

	public void setParent(boolean parent)
	{
		this.parent = parent;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public UserIdentifier getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(UserIdentifier createdBy)
	{
		this.createdBy = createdBy;
	}

	public Date getLastUpdateDate()
	{
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate)
	{
		this.lastUpdateDate = lastUpdateDate;
	}

	public UserIdentifier getLastUpdatedBy()
	{
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(UserIdentifier lastUpdatedBy)
	{
		this.lastUpdatedBy = lastUpdatedBy;
	}

	/**
	 * @return who owns the group (e.g. "SYSTEM" for groups the server made)
	 */
	public String getOwnershipType()
	{
		return ownershipType;
	}

	public void setOwnershipType(String ownershipType)
	{
		this.ownershipType = ownershipType;
	}

	public String getOtdsGroupMapping()
	{
		return otdsGroupMapping;
	}

	public void setOtdsGroupMapping(String otdsGroupMapping)
	{
		this.otdsGroupMapping = otdsGroupMapping;
	}

	public TeamsNumberIdentifier getPreferenceTemplateId()
	{
		return preferenceTemplateId;
	}

	public void setPreferenceTemplateId(TeamsNumberIdentifier preferenceTemplateId)
	{
		this.preferenceTemplateId = preferenceTemplateId;
	}

	/**
	 * @return true when the current user may assign the group to security policies
	 */
	public boolean hasPermissionOnSecPolicy()
	{
		return hasPermissionOnSecPolicy;
	}

	public void setHasPermissionOnSecPolicy(boolean hasPermissionOnSecPolicy)
	{
		this.hasPermissionOnSecPolicy = hasPermissionOnSecPolicy;
	}

	/**
	 * Groups are equal when their ids are equal; groups without id only when they are the same object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof UserGroup) || id == null)
		{
			return false;
		}
		return id.equalsId(((UserGroup) obj).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString()
	{
		return "UserGroup[" + id + ", " + name + "]";
	}
}
