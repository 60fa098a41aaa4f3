package com.eldanex.asset.selection;


/**
 * The recent access selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class RecentAccessSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

}
