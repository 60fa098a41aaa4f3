package com.eldanex.asset.selection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.container.ContainerConstants.ChildType;

/**
 * Selects a set of assets for a bulk operation (by ids, folder, search, lightbox, ...): the
 * common part holds paging, assets excluded, descendants and deleted assets included, and the
 * permissions and properties the selected assets must have.
 */
public abstract class SelectionContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int pageIndex;
	private int pageSize;
	private List<AssetIdentifier> exclusionAssetIdList = new ArrayList<AssetIdentifier>();
	private SelectionConstants.Descendants includeDescendants = SelectionConstants.Descendants.NONE;
	private boolean includeDeletedAssets;
	private List<AssetConstants.SecurityPermissionsEnum> permissionsFilter = new ArrayList<AssetConstants.SecurityPermissionsEnum>();
	private SelectionContextPropertyFilters propertyFilters;
	private AttestedContext attestedContext;
	private ChildType childType;

	/**
	 * The kind of children (assets, containers or both) a folder, search or id selection takes.
	 */
	public ChildType getChildType()
	{
		return childType;
	}

	public void setChildType(ChildType childType)
	{
		this.childType = childType;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public List<AssetIdentifier> getExclusionAssetIdList()
	{
		return exclusionAssetIdList;
	}

	public void setExclusionAssetIdList(List<AssetIdentifier> exclusionAssetIdList)
	{
		this.exclusionAssetIdList = exclusionAssetIdList;
	}

	public SelectionConstants.Descendants getIncludeDescendants()
	{
		return includeDescendants;
	}

	public void setIncludeDescendants(SelectionConstants.Descendants includeDescendants)
	{
		this.includeDescendants = includeDescendants;
	}

	public boolean getIncludeDeletedAssets()
	{
		return includeDeletedAssets;
	}

	public void setIncludeDeletedAssets(boolean includeDeletedAssets)
	{
		this.includeDeletedAssets = includeDeletedAssets;
	}

	/**
	 * The permissions the user must hold on each selected asset (empty or null: no filter).
	 */
	public List<AssetConstants.SecurityPermissionsEnum> getPermissionsFilter()
	{
		return permissionsFilter;
	}

	public void setPermissionsFilter(List<AssetConstants.SecurityPermissionsEnum> permissionsFilter)
	{
		this.permissionsFilter = permissionsFilter;
	}

	public SelectionContextPropertyFilters getPropertyFilters()
	{
		return propertyFilters;
	}

	public void setPropertyFilters(SelectionContextPropertyFilters propertyFilters)
	{
		this.propertyFilters = propertyFilters;
	}

	public AttestedContext getAttestedContext()
	{
		return attestedContext;
	}

	public void setAttestedContext(AttestedContext attestedContext)
	{
		this.attestedContext = attestedContext;
	}
}
