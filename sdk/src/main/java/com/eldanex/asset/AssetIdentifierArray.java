package com.eldanex.asset;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The asset identifier array of com.eldanex.asset (the members its callers use).
 */
@XmlRootElement
public class AssetIdentifierArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier[] assetIdentifiers;

	public AssetIdentifier[] getAssetIdentifiers()
	{
		return assetIdentifiers;
	}

	public void setAssetIdentifiers(AssetIdentifier[] assetIdentifiers)
	{
		this.assetIdentifiers = assetIdentifiers;
	}

}
