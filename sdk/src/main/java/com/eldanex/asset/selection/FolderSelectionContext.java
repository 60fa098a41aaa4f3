package com.eldanex.asset.selection;

import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.entity.TeamsIdentifier;
import java.util.List;

/**
 * The folder selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class FolderSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private List<ContainerChildSortCriteria> sortCriteria;
	private TeamsIdentifier folderId;
	private String childType;

	public List<ContainerChildSortCriteria> getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(List<ContainerChildSortCriteria> sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public TeamsIdentifier getFolderId()
	{
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId)
	{
		this.folderId = folderId;
	}

	public String getChildType()
	{
		return childType;
	}

	public void setChildType(String childType)
	{
		this.childType = childType;
	}

}
