/*
 * Mutable holder that pairs a Solr field name with its originating FacetFieldRequest and two
 * minimum counts; the no-argument constructor leaves the name and request null and both minimums
 * at 1, while the four-argument constructor overwrites all four, and no member checks or derives
 * any value.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.search.facet.FacetFieldRequest;

/**
 * Holds the Solr field name, the minimum counts and the originating
 * FacetFieldRequest for a requested facet field.
 */
public class SolrFacetField
{

	private String _solrFieldName = null;
	private FacetFieldRequest _facetFieldRequest = null;
	/**
	 * With no access modifier, classes in this package can read or change both minimums directly,
	 * bypassing the setters; any int, including 0 or a negative value, is accepted.
	 */
	int _minimumFacetValueCount = 1;
	int _minimumAssetCount = 1;

	/**
	 * Create new facet field
	 */
	public SolrFacetField()
	{

	}

	/**
	 * Create new facet field
	 */
	public SolrFacetField(String solrFieldName, int minimumFacetValueCount, int minimumAssetCount, FacetFieldRequest facetFieldRequest)
	{
		this._solrFieldName = solrFieldName;
		this._facetFieldRequest = facetFieldRequest;
		this._minimumFacetValueCount = minimumFacetValueCount;
		this._minimumAssetCount = minimumAssetCount;
	}

	public String getSolrFieldName()
	{
		return _solrFieldName;
	}

	public void setSolrFieldName(String solrFieldName)
	{
		this._solrFieldName = solrFieldName;
	}

	public int getMinimumFacetValueCount()
	{
		return _minimumFacetValueCount;
	}

	public void setMinimumFacetValueCount(int minimumFacetValueCount)
	{
		this._minimumFacetValueCount = minimumFacetValueCount;
	}

	public int getMinimumAssetCount()
	{
		return _minimumAssetCount;
	}

	public void setMinimumAssetCount(int minimumAssetCount)
	{
		this._minimumAssetCount = minimumAssetCount;
	}

	public FacetFieldRequest getFacetFieldRequest()
	{
		return _facetFieldRequest;
	}

	public void setFacetFieldRequest(FacetFieldRequest facetFieldRequest)
	{
		this._facetFieldRequest = facetFieldRequest;
	}
}
