package com.eldanex.asset.metadata;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;

/**
 * Which metadata of assets is loaded: the fields, the models whose fields are returned, the preference that lists them.
 */
public class AssetMetadataRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier[] fieldIds;
	private MetadataModel[] metadataModelsToReturn;
	private TeamsIdentifier preferenceId;
	private boolean filterFieldsByModel;
	private boolean loadModelMetadata;

	public AssetMetadataRequest()
	{
	}

	/** A request that loads (or not) the metadata model of each asset along with its fields. */
	public AssetMetadataRequest(boolean loadModelMetadata)
	{
		this.loadModelMetadata = loadModelMetadata;
	}

	public TeamsIdentifier[] getFieldIds()
	{
		return fieldIds;
	}

	public void setFieldIds(TeamsIdentifier[] fieldIds)
	{
		this.fieldIds = fieldIds;
	}

	public MetadataModel[] getMetadataModelsToReturn()
	{
		return metadataModelsToReturn;
	}

	public void setMetadataModelsToReturn(MetadataModel[] metadataModelsToReturn)
	{
		this.metadataModelsToReturn = metadataModelsToReturn;
	}

	public TeamsIdentifier getPreferenceId()
	{
		return preferenceId;
	}

	public void setPreferenceId(TeamsIdentifier preferenceId)
	{
		this.preferenceId = preferenceId;
	}

	public boolean isFilterFieldsByModel()
	{
		return filterFieldsByModel;
	}

	public void setFilterFieldsByModel(boolean filterFieldsByModel)
	{
		this.filterFieldsByModel = filterFieldsByModel;
	}

	/** Whether the metadata model of each asset is loaded (and written, e.g. as a CSV export column) too. */
	public boolean getLoadModelMetadata()
	{
		return loadModelMetadata;
	}

	public void setLoadModelMetadata(boolean loadModelMetadata)
	{
		this.loadModelMetadata = loadModelMetadata;
	}
}
