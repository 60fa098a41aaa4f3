/*
 * Carries one saved transformer configuration between client and service: its own id, the id of
 * the transformer it configures, display fields, a restriction string, a downloadable flag and the
 * argument values. Each entry in the value list names an argument by number.
 * TransformerInstanceValueComparator can put that list in argument-number order, with unnumbered
 * entries last.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * A saved configuration of a transformer (a template): argument values under a name.
 */
public class TransformerInstance implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private TeamsIdentifier transformerId;
	private String name;
	private String description;
	private String restriction;
	private boolean downloadable;
	/**
	 * The setter keeps the caller's list itself and the getter hands that same list back, so edits
	 * made to it after setting show up in this object.
	 */
	private List<TransformerInstanceValue> attributeValues;

	public TransformerInstance()
	{
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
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
	 * @return who may use the instance
	 */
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

	public List<TransformerInstanceValue> getAttributeValues()
	{
		return attributeValues;
	}

	public void setAttributeValues(List<TransformerInstanceValue> attributeValues)
	{
		this.attributeValues = attributeValues;
	}
}
