package com.eldanex.export;

import java.io.Serializable;

/**
 * What an export's assets are used for: the name of the usage type chosen (see {@link AssetUsageType}), recorded with each exported asset.
 */
public class AssetUsageDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String usageType;

	public String getUsageType()
	{
		return usageType;
	}

	public void setUsageType(String usageType)
	{
		this.usageType = usageType;
	}
}
