package com.eldanex.asset.imprt;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecurityPolicy;
import java.util.Collection;

/**
 * The asset template of com.eldanex.asset.imprt (the members its callers use).
 */
public class AssetTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private MetadataCollection metadataCollection;
	private SecurityPolicy[] securityPolicies;
	private TeamsIdentifier metadataModelId;
	private String categories;
	private String mimeTypeToFilename;

	public MetadataCollection getMetadataCollection()
	{
		return metadataCollection;
	}

	public void setMetadataCollection(MetadataCollection metadataCollection)
	{
		this.metadataCollection = metadataCollection;
	}

	public SecurityPolicy[] getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(SecurityPolicy[] securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

	public TeamsIdentifier getMetadataModelId()
	{
		return metadataModelId;
	}

	public void setMetadataModelId(TeamsIdentifier metadataModelId)
	{
		this.metadataModelId = metadataModelId;
	}

	public String getCategories()
	{
		return categories;
	}

	public void setCategories(String categories)
	{
		this.categories = categories;
	}

	public String getMimeTypeToFilename()
	{
		return mimeTypeToFilename;
	}

	public void setMimeTypeToFilename(String mimeTypeToFilename)
	{
		this.mimeTypeToFilename = mimeTypeToFilename;
	}

}
