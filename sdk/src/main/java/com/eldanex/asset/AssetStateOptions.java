package com.eldanex.asset;

import java.io.Serializable;

/**
 * Options of a change of state (delete, undelete) of assets and folders: whether all versions are
 * changed, how a folder's descendants are handled, and whether objects that have other parents too
 * are changed.
 */
public class AssetStateOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Which objects under a folder the change applies to. */
	public static enum HierarchicalProcessingOptions
	{
		APPLY_ONLY_TO_THIS_CONTAINER, APPLY_ONLY_TO_DESCENDANT_ASSETS, APPLY_ONLY_TO_DESCENDANT_CONTAINERS, APPLY_TO_ALL_DESCENDANTS
	}

	private boolean applyToAllVersions;
	private HierarchicalProcessingOptions hierarchicalProcessingOptions;
	private boolean deleteObjectsHavingMultipleParents;

	public AssetStateOptions()
	{
	}

	/**
	 * Options with the settings of the given ones (none when null).
	 */
	public AssetStateOptions(AssetStateOptions other)
	{
		if (other != null)
		{
			this.applyToAllVersions = other.applyToAllVersions;
			this.hierarchicalProcessingOptions = other.hierarchicalProcessingOptions;
			this.deleteObjectsHavingMultipleParents = other.deleteObjectsHavingMultipleParents;
		}
	}

	public boolean getApplyToAllVersions()
	{
		return applyToAllVersions;
	}

	public void setApplyToAllVersions(boolean applyToAllVersions)
	{
		this.applyToAllVersions = applyToAllVersions;
	}

	public HierarchicalProcessingOptions getHierarchicalProcessingOptions()
	{
		return hierarchicalProcessingOptions;
	}

	public void setHierarchicalProcessingOptions(HierarchicalProcessingOptions hierarchicalProcessingOptions)
	{
		this.hierarchicalProcessingOptions = hierarchicalProcessingOptions;
	}

	public boolean getDeleteObjectsHavingMultipleParents()
	{
		return deleteObjectsHavingMultipleParents;
	}

	public void setDeleteObjectsHavingMultipleParents(boolean deleteObjectsHavingMultipleParents)
	{
		this.deleteObjectsHavingMultipleParents = deleteObjectsHavingMultipleParents;
	}
}
