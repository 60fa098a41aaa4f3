/*
 * Holds two string settings for a facet restriction, a request filter behavior and a hierarchical
 * prefix; both stay null until the two-argument constructor or a setter assigns them.
 */
package com.eldanex.server.search.plugin.helper;

public class SolrFacetRestrictionAttr
{

	/**
	 * Null means unset, and the no-argument constructor leaves it that way, so readers of either
	 * getter must handle null.
	 */
	private String _requestFilterBehavior = null;
	private String _hierarchicalPrefix = null;

	/**
	 * Create new SolrFacetRestrictionAttr
	 */
	public SolrFacetRestrictionAttr()
	{
		super();
	}

	/**
	 * Create new SolrFacetRestrictionAttr
	 * 
	 * @param requestFilterBehavior
	 * @param hierarchicalPrefix
	 */
	public SolrFacetRestrictionAttr(String requestFilterBehavior, String hierarchicalPrefix)
	{
		// Arguments are stored as given, null included, with no checks.
		this._requestFilterBehavior = requestFilterBehavior;
		this._hierarchicalPrefix = hierarchicalPrefix;
	}

	public String getRequestFilterBehavior()
	{
		return _requestFilterBehavior;
	}

	public void setRequestFilterBehavior(String requestFilterBehavior)
	{
		this._requestFilterBehavior = requestFilterBehavior;
	}

	public String getHierarchicalPrefix()
	{
		return _hierarchicalPrefix;
	}

	public void setHierarchicalPrefix(String hierarchicalPrefix)
	{
		this._hierarchicalPrefix = hierarchicalPrefix;
	}
}
