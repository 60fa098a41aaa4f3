/*
 * Bundles these defaults as plain properties with no merge logic of its own. ImportJob holds one
 * as its defaultAssetTemplate.
 */
package com.eldanex.asset.imprt;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecurityPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import com.eldanex.vocabulary.Term;

/**
 * Defaults an import applies to each imported asset: metadata, model, security policies, categories
 * (vocabulary terms), and mime types by file name pattern.
 */
public class AssetTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each field is null until its setter runs.
	 */
	private MetadataCollection metadataCollection;
	/**
	 * The array is stored and returned as the same reference without copying, so changes made
	 * through the getter's result change the template.
	 */
	private SecurityPolicy[] securityPolicies;
	private TeamsIdentifier metadataModelId;
	/**
	 * A list of vocabulary Term objects; null when no categories were set.
	 */
	private List<Term> categories;
	/**
	 * A String-to-String map, stored and returned as the caller's own map.
	 */
	private Map<String, String> mimeTypeToFilename;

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

	public List<Term> getCategories()
	{
		return categories;
	}

	public void setCategories(List<Term> categories)
	{
		this.categories = categories;
	}

	public Map<String, String> getMimeTypeToFilename()
	{
		return mimeTypeToFilename;
	}

	public void setMimeTypeToFilename(Map<String, String> mimeTypeToFilename)
	{
		this.mimeTypeToFilename = mimeTypeToFilename;
	}

}
