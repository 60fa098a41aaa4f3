package com.eldanex.asset;

import com.eldanex.metadata.MetadataField;

/**
 * The changes of an edit of one asset: its metadata fields to save, and the categories and security
 * policies of {@link EditDataSet}.
 */
public class AssetEditDataSet extends EditDataSet
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetIdentifier;
	private MetadataField[] metadata;

	public AssetIdentifier getAssetIdentifier()
	{
		return assetIdentifier;
	}

	public void setAssetIdentifier(AssetIdentifier assetIdentifier)
	{
		this.assetIdentifier = assetIdentifier;
	}

	public MetadataField[] getMetadata()
	{
		return metadata;
	}

	public void setMetadata(MetadataField[] metadata)
	{
		this.metadata = metadata;
	}
}
