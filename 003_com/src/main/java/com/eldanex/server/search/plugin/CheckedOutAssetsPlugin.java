/*
 * Serves as a search plugin whose hits are the assets checked out by the current user, fetched by
 * running RetrieveAssetsCheckedOutByUserTask with the resources' storage context and security
 * session. The unpaged, paged and hit-count entry points all call runSearch. runSearch slices the
 * full list by a start index and a row count, optionally tallies type counts over the whole list,
 * and wraps the page in a SearchPluginResult. The conditions of the search play no part in
 * choosing hits, and suggestion requests are refused with an exception.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.server.asset.admin.task.RetrieveAssetsCheckedOutByUserTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckedOutAssetsPlugin implements SearchPluginInterface 
{
	private static Log log = LogFactory.getLog(CheckedOutAssetsPlugin.class);

	public static final TeamsIdentifier PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.CHECKED OUT ASSETS");

  public void initialize(Map attributes)
  throws BaseTeamsException
  {
    // nothing to do
  } 

  public SearchPluginResult runAssetSearch(Search search,
                                           ServerPluginResources resources,
                                           Integer maxHits,
                                           boolean applySecurity)
  throws BaseTeamsException
  {
    // Always reads from index 0; runSearch turns a maxHits of zero or less into no limit.
    return runSearch(search, resources, 0, maxHits, applySecurity);
  } 

  public Integer getAssetSearchExpectedHitCount(Search search,
                                                ServerPluginResources resources,
                                                boolean applySecurity)
  throws BaseTeamsException 
  {
  	if (log.isDebugEnabled()) log.debug("In getAssetSearchExpectedHitCount");
    // Passing 0 as maxHits makes runSearch return every checked-out asset, so the length is the
    // full count: with 7 checked-out assets the page holds 7 ids and 7 is returned.
    AssetIdentifier[] assetIds = runAssetSearch(search, resources, new Integer(0), applySecurity).getAssetIds();
    return new Integer(assetIds.length);
  } 

  public SearchPluginResult runPagedAssetSearch(Search search,
                                                ServerPluginResources resources,
                                                Long startIndex,
                                                Long pageSize,
                                                boolean applySecurity)
  throws BaseTeamsException 
  {
    // The Long arguments are narrowed to int; a pageSize of zero or less returns everything from
    // startIndex onward.
    return runSearch(search, resources, startIndex.intValue(), pageSize.intValue(), applySecurity);
  } 
  
  public SearchPluginResult runDirectAssetRetrievalSearch(Search search, 
                                                          ServerPluginResources resources,
                                                          Integer maxHits,
                                                          Integer startIndex,
                                                          Integer endIndex,
                                                          boolean applySecurity) 
  throws BaseTeamsException 
  {
    return null;
  } 
  
  private SearchPluginResult runSearch(Search search, 
                                       ServerPluginResources resources,
                                       Integer start,
                                       Integer rows,
                                       boolean applySecurity)
   throws BaseTeamsException 
  {
  	log.trace(">>runSearch()");
  	
    // A non-positive row count means unlimited, so the page size becomes Integer.MAX_VALUE and is
    // later cut to whatever is left after start.
    int rowsDesired = rows.intValue();
    if (rows.intValue() <= 0) {
      rowsDesired = Integer.MAX_VALUE;
    } 
    
    RetrieveAssetsCheckedOutByUserTask task = new RetrieveAssetsCheckedOutByUserTask();
    TaskRequest taskr = new TaskRequest(
    resources.getStorageContext());
    // The task runs under the caller's security session; the result below reports the security
    // filter as applied whatever applySecurity says.
    TaskResult<AssetEntity[]> result = task.execute(taskr, resources.getSecuritySession()); 
    if (!result.isResultSuccessful()) {
      throw new BaseTeamsException("ComponentMsg131112", "Unable to retrieve checked out assets");
    }     
    AssetEntity[] assetEntities = result.getResultObject();

    SearchTypeCounts searchTypeCounts = null;
    AssetIdentifier[] assets;
    // A null array from the task is treated as no checked-out assets, giving an empty page, zero
    // total hits and, if requested, a no-argument SearchTypeCounts.
    if (assetEntities == null) {
      assets = new AssetIdentifier[0];
      if (search.isTypeCountsRequested()) {
        searchTypeCounts = new SearchTypeCounts();
      } 
    } else {
      // Type counts cover the whole list, not just the requested page: null entities or assets are
      // skipped, containers and participant-model assets are counted separately, and everything
      // else counts as an asset.
      if (search.isTypeCountsRequested()) {
        long assetCount = 0;
        long containerCount = 0;
        long userCount = 0;
        for (int entityIdx=0; entityIdx<assetEntities.length; entityIdx++) {
          if (assetEntities[entityIdx] != null) {
            Asset asset = assetEntities[entityIdx].getAsset(); 
            if (asset != null) {
              if (asset instanceof Container) {
                containerCount++; 
              } else if (MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset.getMetadataModelId())) {
                userCount++; 
              } else {
                assetCount++; 
              } 
            } 
          } 
        } 
        searchTypeCounts = new SearchTypeCounts(assetCount, containerCount, userCount);
      } 
      
      // A start at or past the end yields an empty page; for example, 4 entities with start 4
      // gives no ids.
      if (assetEntities.length <= start.intValue()) 
      {
        assets = new AssetIdentifier[0];
      } 
      else 
      {
        // The page length is the smaller of the wanted rows and the entities left after start: 10
        // entities, start 8 and rows 5 give 10 - 8 = 2 ids, taken from entities 8 and 9.
        int returnedIds = rowsDesired;
        if ((assetEntities.length - start.intValue()) < rowsDesired) 
        {
          returnedIds = assetEntities.length - start.intValue();
        } 
        assets = new AssetIdentifier[returnedIds];
        
        int entityIdx = start.intValue();
        int idIdx = 0;
        

        while ((entityIdx < assetEntities.length) && (idIdx < returnedIds)) 
        {
          assets[idIdx] = assetEntities[entityIdx].getAsset().getAssetId();
          idIdx++;
          entityIdx++;
        } 
      } 
    } 
    
    log.debug("runSearch retrieved "+assets.length+" assets");
    
    SearchPluginResult searchPluginResult = new SearchPluginResult();
    // The ids keep the order the task returned them in but are flagged as unordered, and no stored
    // search result is created for them.
    searchPluginResult.setSecurityFilterApplied(true);
    searchPluginResult.setSearchResultCreated(false);
    searchPluginResult.setAssetIdsAreOrdered(false);
    // Hit count is the page length while total hit count is the full list size, so in the example
    // above the values are 2 and 10.
    searchPluginResult.setHitCount(new Long(assets.length));
    searchPluginResult.setTotalHitCount(new Long(assetEntities == null ? 0 : assetEntities.length));
    searchPluginResult.setAssetIds(assets);
    searchPluginResult.setSearchTypeCounts(searchTypeCounts);
    log.debug("<<runSearch()");
    
    return searchPluginResult; 
  
  } 
  
  public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
                                                          ServerPluginResources resources,
                                                          Integer maxSuggestions) 
  throws BaseTeamsException 
  {
    // Always throws, whatever the request, because this plugin offers no suggestions.
    throw new BaseTeamsException("message.error.search.suggestions.unsupported",
                             "search suggestions not supported by this plugin");
  } 
}
