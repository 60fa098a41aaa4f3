/*
 * Tests SelectionContextPropertyFiltersAdapter, which wraps the content type filters of a
 * selection and answers whether any are set and whether a given content type matches one of them.
 */
package com.eldanex.server.asset.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.asset.selection.SelectionContextPropertyFilters;

/**
 * Content type filtering of an asset selection.
 */
public class SelectionContextPropertyFiltersAdapterTest
{
	@Test
	public void matchesContentTypesIgnoringCase()
	{
		SelectionContextPropertyFilters filters = new SelectionContextPropertyFilters();
		// The null entry must not break matching: "bitmap" matches "BITMAP" with case ignored, and
		// "VIDEO" matches nothing.
		filters.setContentTypeFilters(Arrays.asList("bitmap", null));
		SelectionContextPropertyFiltersAdapter adapter = new SelectionContextPropertyFiltersAdapter(filters);
		assertTrue(adapter.isHaveContentTypeFilters());
		assertTrue(adapter.checkContentType("BITMAP"));
		assertFalse(adapter.checkContentType("VIDEO"));
	}

	@Test
	public void noFiltersMeansNoContentTypeFiltering()
	{
		// A null filters object and a filters object with no content type filters set both report
		// no filtering.
		assertFalse(new SelectionContextPropertyFiltersAdapter(null).isHaveContentTypeFilters());
		assertFalse(new SelectionContextPropertyFiltersAdapter(new SelectionContextPropertyFilters()).isHaveContentTypeFilters());
	}
}
