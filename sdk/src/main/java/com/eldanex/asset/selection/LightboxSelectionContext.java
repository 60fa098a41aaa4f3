/*
 * Selects the assets of one lightbox, adding its id and sort order to what SelectionContext holds.
 */
package com.eldanex.asset.selection;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.lightbox.LightboxSortCriteria;

/**
 * The lightbox selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class LightboxSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	/**
	 * A single criteria object, not a list as in FolderSelectionContext; null until set.
	 */
	private LightboxSortCriteria sortCriteria;
	private TeamsIdentifier lightboxId;

	public LightboxSortCriteria getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(LightboxSortCriteria sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public TeamsIdentifier getLightboxId()
	{
		return lightboxId;
	}

	public void setLightboxId(TeamsIdentifier lightboxId)
	{
		this.lightboxId = lightboxId;
	}

}
