package com.eldanex.asset.services;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Asks for the metadata that assets inherit from their folders.
 */
public class InheritedMetadataLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Model id to the ids of its fields to load; null loads every inherited field. */
	private Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFieldsMap;

	/** True to leave out the inherited metadata of private containers. */
	private boolean ignorePrivateInheritedMetadata = false;

	/** Model id to the ids of its fields to load; null loads every inherited field. */
	public Map<TeamsIdentifier, List<TeamsIdentifier>> getModelToFieldsMap()
	{
		return modelToFieldsMap;
	}

	public void setModelToFieldsMap(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFieldsMap)
	{
		this.modelToFieldsMap = modelToFieldsMap;
	}

	/** True to leave out the inherited metadata of private containers. */
	public boolean isIgnorePrivateInheritedMetadata()
	{
		return ignorePrivateInheritedMetadata;
	}

	public void setIgnorePrivateInheritedMetadata(boolean ignorePrivateInheritedMetadata)
	{
		this.ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
	}
}
