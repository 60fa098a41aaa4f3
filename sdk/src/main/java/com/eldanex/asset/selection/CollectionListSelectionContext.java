package com.eldanex.asset.selection;


/**
 * The collection list selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class CollectionListSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;


}
