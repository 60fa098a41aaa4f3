package com.eldanex.asset;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies an asset (a UOI) by its id string.
 */
public class AssetIdentifier extends TeamsIdentifier
{
	private static final long serialVersionUID = 1L;

	public AssetIdentifier()
	{
	}

	public AssetIdentifier(String id)
	{
		super(id);
	}

	/**
	 * The id string.
	 */
	public String getId()
	{
		return asString();
	}

	/**
	 * This id as a one-element array, for the calls that take several assets.
	 */
	public AssetIdentifier[] asAssetIdArray()
	{
		return new AssetIdentifier[] { this };
	}
}
