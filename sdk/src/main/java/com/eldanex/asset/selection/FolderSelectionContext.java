package com.eldanex.asset.selection;

import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.entity.TeamsIdentifier;
import java.util.List;

/**
 * Selects the children of a folder (assets, folders or both), sorted by the given criteria.
 */
public class FolderSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private List<ContainerChildSortCriteria> sortCriteria;
	private TeamsIdentifier folderId;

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

}
