package com.eldanex.asset.admin;

import java.io.Serializable;
import java.util.Date;

/**
 * An asset held for a while in a transient asset collection (e.g. a shared selection), until it expires.
 */
public class TransientAsset implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TransientAssetId transientAssetId;
	private Date expirationDate;

	public TransientAsset()
	{
	}

	public TransientAsset(TransientAssetId transientAssetId, Date expirationDate)
	{
		this.transientAssetId = transientAssetId;
		this.expirationDate = expirationDate;
	}

	public TransientAssetId getTransientAssetId()
	{
		return transientAssetId;
	}

	public void setTransientAssetId(TransientAssetId transientAssetId)
	{
		this.transientAssetId = transientAssetId;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}
}
