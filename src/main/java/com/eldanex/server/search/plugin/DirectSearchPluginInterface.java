package com.eldanex.server.search.plugin;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;

/**
 * Search plugin contract that adds a positional window to asset searches.
 */
@Deprecated
public interface DirectSearchPluginInterface extends SearchPluginInterface{

  /**
   * Runs the given search using the given resources, limited to the given positions.
   * 
   * @param search the search to run
   * @param resources extra resources provided to the server resources.
   * @param maxHits the max hits to return from the search.
   * @param startPos the first position to return.
   * @param endPos the last position to return.
   * @param applySecurity apply security to the search result.
   * @return a result contain information about the search result.
   */
  public SearchPluginResult runAssetDirectSearch(Search search, ServerPluginResources resources, 
      Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity) throws BaseTeamsException;
}
