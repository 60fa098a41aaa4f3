package com.eldanex.asset.admin;

import java.io.Serializable;

/**
 * The transient asset id of com.eldanex.asset.admin (the members its callers use).
 */
public class TransientAssetId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetId;

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

}
