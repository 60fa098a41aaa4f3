package com.eldanex.export;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * An export list element that brings in the assets of a saved set.
 */
public class SetExportElement extends ExportElement
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier setId;

	public SetExportElement(TeamsNumberIdentifier setId)
	{
		this.setId = setId;
	}

	public TeamsNumberIdentifier getSetId()
	{
		return setId;
	}

	public void setSetId(TeamsNumberIdentifier setId)
	{
		this.setId = setId;
	}
}
