package com.eldanex.export;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * An export list element that brings in the assets a saved search finds.
 */
public class SearchExportElement extends ExportElement
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier searchId;

	public SearchExportElement(TeamsNumberIdentifier searchId)
	{
		this.searchId = searchId;
	}

	public TeamsNumberIdentifier getSearchId()
	{
		return searchId;
	}

	public void setSearchId(TeamsNumberIdentifier searchId)
	{
		this.searchId = searchId;
	}
}
