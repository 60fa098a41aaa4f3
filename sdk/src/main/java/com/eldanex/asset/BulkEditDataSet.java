package com.eldanex.asset;

import java.io.Serializable;
import com.eldanex.security.SecurityPolicy;
import java.util.List;
import java.util.Map;

/**
 * The bulk edit data set of com.eldanex.asset (the members its callers use).
 */
public class BulkEditDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> assetIdentifierList;
	private Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadata;
	private EditDataSet.CategorySection categories;
	private EditDataSet.SecurityPolicySection securityPolicies;
	private BulkEditDataSet.LinkSection links;
	private BulkEditDataSet.LinkTypeSection linkTypes;

	public List<AssetIdentifier> getAssetIdentifierList()
	{
		return assetIdentifierList;
	}

	public void setAssetIdentifierList(List<AssetIdentifier> assetIdentifierList)
	{
		this.assetIdentifierList = assetIdentifierList;
	}

	public Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadata)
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

	public BulkEditDataSet.LinkSection getLinks()
	{
		return links;
	}

	public void setLinks(BulkEditDataSet.LinkSection links)
	{
		this.links = links;
	}

	public BulkEditDataSet.LinkTypeSection getLinkTypes()
	{
		return linkTypes;
	}

	public void setLinkTypes(BulkEditDataSet.LinkTypeSection linkTypes)
	{
		this.linkTypes = linkTypes;
	}

	/** LinkSection values. */
	public static enum LinkSection { NONE }

	/** LinkTypeSection values. */
	public static enum LinkTypeSection { NONE }

	/** METADATA_SECTION_ID values. */
	public static enum METADATA_SECTION_ID { METADATA_APPEND_SECTION, METADATA_EMPTY_SECTION, METADATA_MISC_EDIT_SECTION }

}
