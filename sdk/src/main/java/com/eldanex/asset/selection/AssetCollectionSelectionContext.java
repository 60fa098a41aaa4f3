package com.eldanex.asset.selection;


/**
 * The asset collection selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class AssetCollectionSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private String collectionId;

	public String getCollectionId()
	{
		return collectionId;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

}
