package com.eldanex.asset;

import java.io.Serializable;

/**
 * The folder edit data set of com.eldanex.asset (the members its callers use).
 */
public class FolderEditDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetIdentifier;
	private String metadata;
	private String securityPolicies;

	public String getAssetIdentifier()
	{
		return assetIdentifier;
	}

	public void setAssetIdentifier(String assetIdentifier)
	{
		this.assetIdentifier = assetIdentifier;
	}

	public String getMetadata()
	{
		return metadata;
	}

	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	public String getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(String securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

}
