package com.eldanex.asset.selection;


/**
 * The category selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class CategorySelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private String categoryId;
	private boolean applySearchFilterUserPrefs;
	private String sortCriteria;

	public String getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}

	public boolean isApplySearchFilterUserPrefs()
	{
		return applySearchFilterUserPrefs;
	}

	public void setApplySearchFilterUserPrefs(boolean applySearchFilterUserPrefs)
	{
		this.applySearchFilterUserPrefs = applySearchFilterUserPrefs;
	}

	public String getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(String sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

}
