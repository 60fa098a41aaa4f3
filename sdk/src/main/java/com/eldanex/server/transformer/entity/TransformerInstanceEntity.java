package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.Set;

/**
 * The stored form of a transformer instance: a transformer with its own name, description, argument values, restriction and whether its result may be downloaded.
 */
public class TransformerInstanceEntity implements TeamsEntity
{
	private String id;
	private String name;
	private String description;
	private TeamsIdentifier transformerId;
	private Set<TransformerInstanceValue> attributeValues;
	private String restriction;
	private boolean downloadable;

	public TransformerInstanceEntity()
	{
	}

	public TeamsIdentifier getEntityId()
	{
		return id == null ? null : new TeamsIdentifier(id);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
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

	/**
	 * @return the transformer the instance runs
	 */
	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	/**
	 * @return the argument values the instance sets (arguments it leaves take the transformer's defaults)
	 */
	public Set<TransformerInstanceValue> getAttributeValues()
	{
		return attributeValues;
	}

	public void setAttributeValues(Set<TransformerInstanceValue> attributeValues)
	{
		this.attributeValues = attributeValues;
	}

	public String getRestriction()
	{
		return restriction;
	}

	public void setRestriction(String restriction)
	{
		this.restriction = restriction;
	}

	public boolean isDownloadable()
	{
		return downloadable;
	}

	public void setDownloadable(boolean downloadable)
	{
		this.downloadable = downloadable;
	}
}
