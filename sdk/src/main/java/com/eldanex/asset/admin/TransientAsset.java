package com.eldanex.asset.admin;

import java.io.Serializable;
import java.util.Date;

/**
 * The transient asset of com.eldanex.asset.admin (the members its callers use).
 */
public class TransientAsset implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String transientAssetId;
	private String expirationDate;

	public String getTransientAssetId()
	{
		return transientAssetId;
	}

	public void setTransientAssetId(String transientAssetId)
	{
		this.transientAssetId = transientAssetId;
	}

	public String getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate)
	{
		this.expirationDate = expirationDate;
	}

}
