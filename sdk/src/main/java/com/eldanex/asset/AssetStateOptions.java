package com.eldanex.asset;

import java.io.Serializable;

/**
 * The asset state options of com.eldanex.asset (the members its callers use).
 */
public class AssetStateOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean applyToAllVersions;

	public boolean getApplyToAllVersions()
	{
		return applyToAllVersions;
	}

	public void setApplyToAllVersions(boolean applyToAllVersions)
	{
		this.applyToAllVersions = applyToAllVersions;
	}

}
