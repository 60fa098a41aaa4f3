package com.eldanex.asset;

import com.eldanex.metadata.MetadataField;

/**
 * The changes of an edit of one folder: its metadata fields to save and the security policies of
 * {@link EditDataSet}.
 */
public class FolderEditDataSet extends EditDataSet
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
