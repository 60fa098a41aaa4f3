package com.eldanex.asset;

import java.io.Serializable;

/**
 * The delete asset options of com.eldanex.asset (the members its callers use).
 */
public class DeleteAssetOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean applyToAllVersions;
	private boolean deleteOnlyContent;
	private String hierarchicalProcessingOptions;
	private String deleteObjectsHavingMultipleParents;

	public boolean getApplyToAllVersions()
	{
		return applyToAllVersions;
	}

	public void setApplyToAllVersions(boolean applyToAllVersions)
	{
		this.applyToAllVersions = applyToAllVersions;
	}

	public boolean getDeleteOnlyContent()
	{
		return deleteOnlyContent;
	}

	public void setDeleteOnlyContent(boolean deleteOnlyContent)
	{
		this.deleteOnlyContent = deleteOnlyContent;
	}

	public String getHierarchicalProcessingOptions()
	{
		return hierarchicalProcessingOptions;
	}

	public void setHierarchicalProcessingOptions(String hierarchicalProcessingOptions)
	{
		this.hierarchicalProcessingOptions = hierarchicalProcessingOptions;
	}

	public String getDeleteObjectsHavingMultipleParents()
	{
		return deleteObjectsHavingMultipleParents;
	}

	public void setDeleteObjectsHavingMultipleParents(String deleteObjectsHavingMultipleParents)
	{
		this.deleteObjectsHavingMultipleParents = deleteObjectsHavingMultipleParents;
	}

}
