/*
 * Forwards an asset search to an external index plugin chosen by the first condition of the
 * search. runAssetSearch and getAssetSearchExpectedHitCount each cast that condition to
 * SearchExternalIndexCondition. Each then looks up the ExternalAssetIndex by the condition's
 * plugin id through SearchPluginUtil and the storage context, and hands it the condition and
 * resources. The result flags are set to false. Paged search and direct retrieval return null, and
 * suggestions throw.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.ExternalAssetIndex;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.util.SearchPluginUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LegacySearchPlugin implements SearchPluginInterface {

  private static Log log = LogFactory.getLog(LegacySearchPlugin.class);
  private static final TeamsIdentifier PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.SEARCH.LEGACY");

  /**
   * Create a new legacy search plugin.
   * 
   */
  public LegacySearchPlugin() {
    super();
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#initialize(java.util.Map)
   */
  public void initialize(Map attributes) throws BaseTeamsException {
    log.trace(">>initialize()");    
    log.trace("<<initialize()");
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#runAssetSearch(com.eldanex.search.Search,
   *      com.eldanex.server.common.plugin.ServerPluginResources, java.lang.Integer, boolean)
   */
  public SearchPluginResult runAssetSearch(Search search, ServerPluginResources resources,
      Integer maxHits, boolean applySecurity) throws BaseTeamsException {
    log.trace(">>runAssetSearch()");
    SearchPluginResult searchPluginResult = new SearchPluginResult();

    // The search must have at least one condition and the first must be a
    // SearchExternalIndexCondition; otherwise the array access or the cast throws, and later
    // conditions are never read.
    SearchExternalIndexCondition condition = (SearchExternalIndexCondition) search.getConditions()[0];
    SearchPluginUtil pluginUtil = new SearchPluginUtil();
    // A new SearchPluginUtil is created on each call, so this class caches no lookup between
    // searches.
    ExternalAssetIndex legacyPlugin = pluginUtil.retrieveLegacyPlugin(condition.getAssetIndexPluginId(),
        resources.getStorageContext());
    
    searchPluginResult.setSearchResultCreated(false);
    searchPluginResult.setSecurityFilterApplied(false);
    // The asset ids come straight from the external index, which receives only the condition and
    // the resources.
    searchPluginResult.setAssetIds(legacyPlugin.runAssetSearch(condition, resources));
    log.trace("<<runAssetSearch()");
    return searchPluginResult;

  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#getAssetSearchExpectedHitCount(com.eldanex.search.Search,
   *      com.eldanex.server.common.plugin.ServerPluginResources, boolean)
   */
  public Integer getAssetSearchExpectedHitCount(Search search, ServerPluginResources resources,
      boolean applySecurity) throws BaseTeamsException {
    log.trace(">>getAssetSearchExpectedHitCount()");

    // Holds the same precondition on the first condition as runAssetSearch.
    SearchExternalIndexCondition condition = (SearchExternalIndexCondition) search.getConditions()[0];
    SearchPluginUtil pluginUtil = new SearchPluginUtil();
    ExternalAssetIndex legacyPlugin = pluginUtil.retrieveLegacyPlugin(condition.getAssetIndexPluginId(),
        resources.getStorageContext());
    
    // The count comes from the external index without running the search in this class.
    Integer expectedHitCount = legacyPlugin.getAssetSearchExpectedHitCount(condition, resources);

    log.trace("<<getAssetSearchExpectedHitCount()");
    return expectedHitCount;
  }

	public SearchPluginResult runPagedAssetSearch(Search search, ServerPluginResources resources,
			Long offset, Long pageSize, boolean applySecurity)
			throws BaseTeamsException {
		// Paged search is not offered here, so callers get null.
		return null;
	}
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search, ServerPluginResources resources,
			Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity)
			throws BaseTeamsException {
		// Direct retrieval is not offered here either and also returns null.
		return null;
	}

 public SearchSuggestionResult retrieveSearchSuggestions(
		 SearchSuggestionRequest suggestionRequest,
		 ServerPluginResources resources, Integer maxSuggestions)
		throws BaseTeamsException {
	 // Any call fails with this exception, so suggestion requests must go elsewhere.
	 throw new BaseTeamsException("message.error.search.suggestions.unsupported",
			 "search suggestions not supported by this plugin");
   }
 
}
