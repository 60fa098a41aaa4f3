/*
 * Carries one field restriction between client and server: its numeric id, its name and
 * description, and who created it and who last changed it, with when. Each field is set by its own
 * setter after the empty constructor, and none is checked.
 */
package com.eldanex.security.field;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A field restriction: a named restriction that limits which metadata fields the user groups it is given to may see.
 */
public class FieldRestriction implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Uses the same identifier type that the restriction service's create method returns and that
	 * its by-id lookup uses as map keys.
	 */
	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private Date createDate;
	/**
	 * The creator and the last updater are plain strings here, unlike the UserIdentifier the
	 * services take.
	 */
	private String createdBy;
	private Date lastUpdateDate;
	private String lastUpdatedBy;

	public FieldRestriction()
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

	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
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

	public String getLastUpdatedBy()
	{
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy)
	{
		this.lastUpdatedBy = lastUpdatedBy;
	}
}
