package com.eldanex.server.search;

import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * Contract of an asset search plug-in (Solr, database, ...), loaded by class name from the
 * asset index plug-in table.
 */
public interface SearchPluginInterface {

	/**
	 * Initializes the plug-in with its attributes (String name to String value).
	 */
	public void initialize(Map attributes) throws BaseTeamsException;

	/**
	 * Runs an asset search; maxHits zero or less means no limit.
	 */
	public SearchPluginResult runAssetSearch(Search search, ServerPluginResources resources,
			Integer maxHits, boolean applySecurity) throws BaseTeamsException;

	/**
	 * Returns the number of hits the search is expected to give.
	 */
	public Integer getAssetSearchExpectedHitCount(Search search, ServerPluginResources resources,
			boolean applySecurity) throws BaseTeamsException;

	/**
	 * Runs a paged asset search (zero-based offset; pageSize zero means all after offset).
	 */
	public SearchPluginResult runPagedAssetSearch(Search search, ServerPluginResources resources,
			Long offset, Long pageSize, boolean applySecurity) throws BaseTeamsException;

	/**
	 * Runs a search that returns the asset ids between the given positions directly.
	 */
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search, ServerPluginResources resources,
			Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity) throws BaseTeamsException;

	/**
	 * Returns up to maxSuggestions completions of the request's input.
	 */
	public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
			ServerPluginResources resources, Integer maxSuggestions) throws BaseTeamsException;
}
