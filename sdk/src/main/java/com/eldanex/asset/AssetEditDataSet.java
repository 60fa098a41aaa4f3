package com.eldanex.asset;

import com.eldanex.metadata.MetadataField;
import java.io.Serializable;
import com.eldanex.security.SecurityPolicy;

/**
 * The asset edit data set of com.eldanex.asset (the members its callers use).
 */
public class AssetEditDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetIdentifier;
	private MetadataField[] metadata;
	private EditDataSet.CategorySection categories;
	private EditDataSet.SecurityPolicySection securityPolicies;

	public String getAssetIdentifier()
	{
		return assetIdentifier;
	}

	public void setAssetIdentifier(String assetIdentifier)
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

	public EditDataSet.CategorySection getCategories()
	{
		return categories;
	}

	public void setCategories(EditDataSet.CategorySection categories)
	{
		this.categories = categories;
	}

	public EditDataSet.SecurityPolicySection getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(EditDataSet.SecurityPolicySection securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

}
