package com.eldanex.server.search.plugin.helper;

import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;

/**
 * The Class SolrFacetField.
 */
public class SolrFacetField
{
    /** The solr field name. */
    private String _solrFieldName = null;
    
    /** The facet field request. */
    private FacetFieldRequest _facetFieldRequest = null;
    
    /** The minimum facet value count. */
    int _minimumFacetValueCount = 1;
    
    /** The minimum asset count. */
    int _minimumAssetCount = 1;
    
    /** The interval facet profile. */
    IntervalFacetProfile _intervalFacetProfile = null;
    
    
    /**
     * Instantiates a new solr facet field.
     */
    public SolrFacetField()
    {
    }
    
    /**
     * Instantiates a new solr facet field.
     *
     * @param solrFieldName the solr field name
     * @param minimumFacetValueCount the minimum facet value count
     * @param minimumAssetCount the minimum asset count
     * @param facetFieldRequest the facet field request
     * @param intervalFacetProfile the interval facet profile
     */
    public SolrFacetField(String solrFieldName, int minimumFacetValueCount, int minimumAssetCount, FacetFieldRequest facetFieldRequest, IntervalFacetProfile intervalFacetProfile)
    {
        // The minimum counts are stored as given, with no range check. The no-arg constructor
        // defaults both to 1.
        _solrFieldName = solrFieldName;
        _facetFieldRequest = facetFieldRequest;
        _minimumFacetValueCount = minimumFacetValueCount;
        _minimumAssetCount = minimumAssetCount;
        // The interval profile may be null. Null is also the no-arg default.
        _intervalFacetProfile = intervalFacetProfile;
    }

    /**
     * Gets the field name.
     *
     * @return the field name
     */
    public String getSolrFieldName()
    {
        // Null until set when built with the no-arg constructor.
        return _solrFieldName;
    }
    
    /**
     * Sets the solr field name.
     *
     * @param solrFieldName the solr field name
     */
    public void setSolrFieldName(String solrFieldName)
    {
        _solrFieldName = solrFieldName;
    }
    
    /**
     * Gets the minimum facet value count.
     *
     * @return the minimum facet value count
     */
    public int getMinimumFacetValueCount()
    {
        // Defaults to 1 when not given through the constructor.
        return _minimumFacetValueCount;
    }
    
    /**
     * Sets the minimum facet value count.
     *
     * @param minimumFacetValueCount the minimum facet value count
     */
    public void setMinimumFacetValueCount(int minimumFacetValueCount)
    {
        _minimumFacetValueCount = minimumFacetValueCount;
    }
    
    /**
     * Gets the minimum asset count.
     *
     * @return the minimum asset count
     */
    public int getMinimumAssetCount()
    {
        // Defaults to 1 when not given through the constructor.
        return _minimumAssetCount;
    }
    
    /**
     * Sets the minimum asset count.
     *
     * @param minimumAssetCount the minimum asset count
     */
    public void setMinimumAssetCount(int minimumAssetCount)
    {
        _minimumAssetCount = minimumAssetCount;
    }
    
    /**
     * Gets the facet field request.
     *
     * @return the facet field request
     */
    public FacetFieldRequest getFacetFieldRequest()
    {
        // May be null. Neither the constructor nor the setter checks for it.
        return _facetFieldRequest;
    }
    
    /**
     * Sets the facet field request.
     *
     * @param facetFieldRequest the facet field request
     */
    public void setFacetFieldRequest(FacetFieldRequest facetFieldRequest)
    {
        _facetFieldRequest = facetFieldRequest;
    }
    
    /**
     * Gets the interval facet profile.
     *
     * @return the interval facet profile
     */
    public IntervalFacetProfile getIntervalFacetProfile()
    {
        return _intervalFacetProfile;
    }
    
    /**
     * Sets the interval facet profile.
     *
     * @param intervalFacetProfile the interval facet profile
     */
    public void setIntervalFacetProfile(IntervalFacetProfile intervalFacetProfile)
    {
        _intervalFacetProfile = intervalFacetProfile;
    }
}
