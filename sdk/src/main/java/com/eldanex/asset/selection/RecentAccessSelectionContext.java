package com.eldanex.asset.selection;

import com.eldanex.recent.RecentAccessConstants.RecentAccessObjectType;


/**
 * Selects the objects of one type (assets or folders) that the user accessed recently.
 */
public class RecentAccessSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private RecentAccessObjectType type;

	public RecentAccessObjectType getType()
	{
		return type;
	}

	public void setType(RecentAccessObjectType type)
	{
		this.type = type;
	}

}
