package com.eldanex.asset.selection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Property filters of a selection: the content types the selected assets are limited to.
 */
public class SelectionContextPropertyFilters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<String> contentTypeFilters = new ArrayList<String>();

	public List<String> getContentTypeFilters()
	{
		return contentTypeFilters;
	}

	public void setContentTypeFilters(List<String> contentTypeFilters)
	{
		this.contentTypeFilters = contentTypeFilters == null ? new ArrayList<String>() : contentTypeFilters;
	}
}
