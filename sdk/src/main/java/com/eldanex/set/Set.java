/*
 * Holds a named set of elements together with its audit data and flags as a serializable bean. The
 * audit data are the creator, the last updater and their dates; the flags are locked, public and
 * the set type. Every field is read and written through a plain getter and setter with no checks
 * or derived values. The constructor is the implicit one, so a new instance starts with null
 * objects, zero elements counted and both flags false.
 */
package com.eldanex.set;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.util.Date;
import java.util.List;

/**
 * The set of com.eldanex.set (the members its callers use).
 */
public class Set implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The elements list is kept by reference: setElements stores the caller's list itself, so
	 * later changes the caller makes to that list show through getElements.
	 */
	private List<SetElement> elements;
	/**
	 * The count is a separate field and is never derived from elements; setting the list leaves
	 * this number unchanged, and the reverse is true as well.
	 */
	private long numberOfElements;
	private UserIdentifier updateUserId;
	private Date updateDate;
	private boolean locked;
	private TeamsNumberIdentifier id;
	private UserIdentifier creatorId;
	private Date createDate;
	private String name;
	private String description;
	/**
	 * The field is named publicSet but is read and written through isPublic and setPublic.
	 */
	private boolean publicSet;
	/**
	 * Takes a SetType value (PDL or SET), or null while unset.
	 */
	private SetConstants.SetType setType;

	public List<SetElement> getElements()
	{
		return elements;
	}

	public void setElements(List<SetElement> elements)
	{
		this.elements = elements;
	}

	public long getNumberOfElements()
	{
		return numberOfElements;
	}

	public void setNumberOfElements(long numberOfElements)
	{
		this.numberOfElements = numberOfElements;
	}

	public UserIdentifier getUpdateUserId()
	{
		return updateUserId;
	}

	public void setUpdateUserId(UserIdentifier updateUserId)
	{
		this.updateUserId = updateUserId;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public UserIdentifier getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(UserIdentifier creatorId)
	{
		this.creatorId = creatorId;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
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

	public boolean isPublic()
	{
		return publicSet;
	}

	public void setPublic(boolean publicSet)
	{
		this.publicSet = publicSet;
	}

	public SetConstants.SetType getSetType()
	{
		return setType;
	}

	public void setSetType(SetConstants.SetType setType)
	{
		this.setType = setType;
	}

}
