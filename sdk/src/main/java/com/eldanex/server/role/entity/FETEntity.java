package com.eldanex.server.role.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent form of a {@link Feature}, a function enablement token (FET): its id (e.g.
 * "ASSET.EDIT_PROPERTIES.SINGLE"), action, target and whether it is custom ("Y") or one of the
 * application's own ("N"). Table FETS.
 */
public class FETEntity implements TeamsEntity
{
	private Feature feature;

	public FETEntity()
	{
		this.feature = new Feature();
	}

	public TeamsIdentifier getEntityId()
	{
		return getId();
	}

	public TeamsIdentifier getId()
	{
		return feature.getId();
	}

	public void setId(TeamsIdentifier id)
	{
		feature.setId(id);
	}

	public Feature getFeature()
	{
		return feature;
	}

	/**
	 * Replaces the feature's values; it keeps this entity's id when the new one has none.
	 */
	public void setFeature(Feature feature)
	{
		TeamsIdentifier id = getId();
		this.feature = feature;
		if (feature.getId() == null && id != null)
		{
			feature.setId(id);
		}
	}
}
