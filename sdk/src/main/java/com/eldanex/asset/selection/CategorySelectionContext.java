package com.eldanex.asset.selection;

/**
 * Selects the assets assigned to a category (vocabulary term): a search on the category, so it
 * carries the search settings (sort, user filter preferences) of a search selection.
 */
public class CategorySelectionContext extends SearchSelectionContext
{
	private static final long serialVersionUID = 1L;

	private String categoryId;

	public String getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}
}
