/*
 * Serializable bean carrying one link type's settings between client and server, as taken and
 * returned by LinkTypeService. It has no behaviour beyond its getters and setters, and since it
 * declares no constructor, every field starts as null or false until a setter fills it.
 */
package com.eldanex.links;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The link type of com.eldanex.links (the members its callers use).
 */
public class LinkType implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id that deleteLinkTypeById takes to address this type; nothing here checks that it is
	 * set before a save or update.
	 */
	private TeamsIdentifier id;
	private boolean copyLinksOnCheckin;
	/**
	 * Holds only the id of another link type; no check here confirms that the other type exists or
	 * points back to this one.
	 */
	private TeamsIdentifier reciprocalLinkTypeId;
	private boolean followLatestVersionOfDestination;
	private String name;
	private String status;
	private String description;
	/**
	 * Like the other boolean flags, it reads false whenever a caller leaves it unset.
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

	public boolean isCopyLinksOnCheckin()
	{
		return copyLinksOnCheckin;
	}

	public void setCopyLinksOnCheckin(boolean copyLinksOnCheckin)
	{
		this.copyLinksOnCheckin = copyLinksOnCheckin;
	}

	public TeamsIdentifier getReciprocalLinkTypeId()
	{
		return reciprocalLinkTypeId;
	}

	public void setReciprocalLinkTypeId(TeamsIdentifier reciprocalLinkTypeId)
	{
		this.reciprocalLinkTypeId = reciprocalLinkTypeId;
	}

	public boolean isFollowLatestVersionOfDestination()
	{
		return followLatestVersionOfDestination;
	}

	public void setFollowLatestVersionOfDestination(boolean followLatestVersionOfDestination)
	{
		this.followLatestVersionOfDestination = followLatestVersionOfDestination;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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
