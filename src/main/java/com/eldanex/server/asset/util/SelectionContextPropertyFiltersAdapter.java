package com.eldanex.server.asset.util;

import com.eldanex.asset.selection.SelectionContextPropertyFilters;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a case-insensitive set of content types taken from SelectionContextPropertyFilters, so
 * that each content type can be tested against it.
 */
public class SelectionContextPropertyFiltersAdapter
{
    private Set<String> contentTypeFilterSet = new HashSet<String>();
    private boolean haveContentTypeFilters = false;


    public SelectionContextPropertyFiltersAdapter(SelectionContextPropertyFilters propertyFilters) {
        // Check for content type filters
        if( propertyFilters != null && !propertyFilters.getContentTypeFilters().isEmpty()) {
            haveContentTypeFilters = true;
            for(String contentType : propertyFilters.getContentTypeFilters()) {
                if( contentType != null ) {
                    // Add uppercase value so tests are not case sensitive.
                    contentTypeFilterSet.add(contentType.toUpperCase());
                }
            }
        }
    }

    /**
     * Returns whether or not content type filters are present for this filters set.
     * @return true if content type property filters are present, false otherwise.
     */
    public boolean isHaveContentTypeFilters() {
        return haveContentTypeFilters;
    }

    /**
     * check if this content type is on the content type filter list
     * @param contentType The content type to check
     * @return True to include this content type, False otherwise
     */
    public boolean checkContentType(String contentType) {
        // Convert the given contenttype to uppercase so tests are not case sensitive.
        return contentTypeFilterSet.contains(contentType.toUpperCase());
    }

}
