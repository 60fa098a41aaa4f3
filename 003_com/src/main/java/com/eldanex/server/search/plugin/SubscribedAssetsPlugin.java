package com.eldanex.server.search.plugin;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RetrieveLinksFromSourceAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search plugin that returns the assets the current user is subscribed to,
 * i.e. the destinations of the subscription links whose source is the
 * user's participant asset.
 */
public class SubscribedAssetsPlugin implements SearchPluginInterface {
  private static Log log = LogFactory.getLog(SubscribedAssetsPlugin.class);

  /* GLOBALS */
  public static final TeamsIdentifier PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.SUBSCRIBED ASSETS");  
  
  /**
   * Initialize any internal structures in the plugin based on the values
   * stored in the property map.
   *
   * @param attributes a Map of key/value pairs containing property
   *   information used to initialize the plugin.
   * @throws BaseTeamsException thrown if an error occurs
   *   during the initialization
   */
  @SuppressWarnings("rawtypes")
  public void initialize(Map attributes) throws BaseTeamsException {
  }
  
  /**
   * Run a search and return the results of the search as an array of base
   * asset ides.
   *
   * @param search         the Search object containing the search query.
   * @param resources      the component system resources required by the plugin.
   * @param maxHits        the maximum number of hits that can be returned.
   *                         Must be greater than or equal to 0.  If equal to 0,
   *                         all hits should be returned.
   * @param applySecurity  whether security must be checked and applied by the plugin
   * @return an SearchPluginResult object containing the ids of the base asset
   *         objects in the result and the total number of hits found.
   * @throws BaseTeamsException thrown if an error occurs
   *   during the search.
   */ 
  public SearchPluginResult runAssetSearch(Search search,
                                           ServerPluginResources resources,
                                           Integer maxHits,
                                           boolean applySecurity)
      throws BaseTeamsException {
    // Passes offset 0 and maxHits as the row limit, so 0 (or less) returns every subscribed asset.
    return runSearch(search, resources, 0, maxHits, applySecurity);
  }
  
  /**
   * Get the number of assets which are expected to be returned by the search.
   *
   * @param search         the Search object containing the search query.
   * @param resources      the component system resources required by the plugin.
   * @param applySecurity  whether security must be checked and applied by the plugin.
   * @return an Integer value containing the expected number of assets returned
   *   by the search.
   * @throws BaseTeamsException thrown if an error occurs
   *   during the search.
   */
  public Integer getAssetSearchExpectedHitCount(Search search, ServerPluginResources resources, boolean applySecurity) 
      throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug("In getAssetSearchExpectedHitCount");
    }
    // Perform subscribed search   
    AssetIdentifier[] assetIds = runAssetSearch(search, resources, 
        new Integer(0), applySecurity).getAssetIds();

    // The count comes from running the full search with no limit, so it equals the number of
    // subscription links found, not a separate cheaper query.
    return new Integer(assetIds.length);
  }

  /***************************************************************************
   * Internal helper methods
   *
   */

  /**
   * Retrieve the user for the session.
   */
  private TeamsUser retrieveUser(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveUser()");
    UserCriteria criteria = new UserCriteria();
    criteria.setUserId(session.getUserId());

    // Looks the user up by the session's user id; exactly one match is required, and both zero and
    // several matches raise the same message key.
    List<?> userList = (List<?>)new RetrieveUsersTask(criteria).execute(request,session).getResultObject();
    if (userList==null || userList.isEmpty()){
      throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", 
          "Cannot retrieve user with id "+session.getUserId(), session.getUserId());
    } else if (userList.size()>1) {
      throw new BaseTeamsException("message.error.user.unable-to-retrieve-user",
          "Mulitple results found for user with id "+session.getUserId(), session.getUserId());
    }
    log.trace("<<retrieveUser()");
    return (TeamsUser) userList.get(0);
  }
  
  public SearchPluginResult runPagedAssetSearch(Search search,
                                                ServerPluginResources resources,
                                                Long offset,
                                                Long pageSize,
                                                boolean applySecurity)
      throws BaseTeamsException {
    // Long offset and page size are narrowed to int; values above Integer.MAX_VALUE wrap. A page
    // size of 0 or less means no limit.
    return runSearch(search, resources, offset.intValue(), pageSize.intValue(), applySecurity);
  }

  public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
                                                          ServerPluginResources resources,
                                                          Integer maxHits,
                                                          Integer startPos,
                                                          Integer endPos,
                                                          boolean applySecurity)
      throws BaseTeamsException {
    return null;
  }

  /**
   * Run the subscribed assets search and apply the given offset & limit.
   * @param search
   * @param resources
   * @param applySecurity
   * @param start zero indicates that the return results should start at the
   *   beginning of the results
   * @param rows zero or less indicates that no limit needs to be applied
   * @return	an SearchPluginResult object containing the ids of the base asset
   *   objects in the result and the total number of hits found.
   * @throws BaseTeamsException
   */
  private SearchPluginResult runSearch(Search search,
                                       ServerPluginResources resources,
                                       Integer start,
                                       Integer rows,
                                       boolean applySecurity )
      throws BaseTeamsException {
    log.trace(">>runSearch()");
    // A non-positive row count becomes Integer.MAX_VALUE so the slicing below needs no separate
    // "unlimited" case.
    int rowsDesired=rows;
    if (rows<=0)
      rowsDesired=Integer.MAX_VALUE;

    // Need to retrieve the subscription links that have the user's participant as the src asset
    RetrieveLinksFromSourceAssetsTask msTask = null;
    TaskResult<Link[]> result = null;

    // Create the task request
    TaskRequest taskr = new TaskRequest(resources.getStorageContext());

    // The subscriptions hang off the user's participant asset, so the user record is loaded first
    // to get the participant's UOI id.
    TeamsUser user = retrieveUser(taskr, resources.getSecuritySession());
    AssetIdentifier[] sourceAssetIds =new AssetIdentifier[]
                                      {new AssetIdentifier(user.getParticipant().getUoiId())};
    // Only project-subscribed links are fetched; other link types from the participant are
    // ignored.
    TeamsIdentifier[] linkTypeIds = new TeamsIdentifier[] {LinkTypeConstants.PROJECT_SUBSCRIBED_LINK_TYPE_ID};
    msTask = new RetrieveLinksFromSourceAssetsTask(sourceAssetIds,linkTypeIds);
    result = msTask.execute(taskr,resources.getSecuritySession()); 

    // A failed link retrieval is an error, whereas a null result below is treated as "no
    // subscriptions".
    if(!result.isResultSuccessful()) 
      throw new BaseTeamsException("messsage.error.asset.cant-load-links",
          "Unable to retrieve links");

    Link[] links = result.getResultObject();

    SearchTypeCounts searchTypeCounts = null;
    AssetIdentifier[] assets;
    // No links yields an empty result; type counts, when requested, are an empty SearchTypeCounts
    // rather than null.
    if (links == null) {
      assets = new AssetIdentifier[0];

      if (search.isTypeCountsRequested()) {
        searchTypeCounts = new SearchTypeCounts();
      }
    } else {
      
      if (search.isTypeCountsRequested()) {
        long assetCount = 0L;
        long containerCount = 0L;
        long userCount = 0L;
        // Type counts load every destination asset, not just the requested page, so they describe
        // the whole result set.
        AssetEntity[] assetEntities = retrieveTargetAssets(links,
            new TaskRequest(resources.getStorageContext()), 
            resources.getSecuritySession());
        if (assetEntities != null) {
          Asset asset = null;
          // Run through the entities and increment counts
          for (int entityIdx=0; entityIdx < assetEntities.length; entityIdx++) {
            if (assetEntities[entityIdx] != null) {
              asset = assetEntities[entityIdx].getAsset();
              if (asset != null) {
                // Containers are counted first, so a container is never counted as a user even if
                // it has the participant model.
                if (asset instanceof Container) {
                  containerCount++;
                } else {
                  // Check if user
                  if ( MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset.getMetadataModelId()) ){
                    userCount ++;
                  } else {
                    assetCount++;
                  }
                }
              }
            }
          }
        }
        searchTypeCounts = new SearchTypeCounts(assetCount, containerCount, userCount);
      }
      // Select between start and end
      if (links.length <= start)
        assets = new AssetIdentifier[0];
      else
      {
        // Determine return set size
        int returnedIds = rowsDesired;
        // Clamps the page to what remains after start, e.g. 10 links, start 8, rows 5 gives 2 ids.
        if (((links.length - start) < rowsDesired))
          returnedIds = links.length - start;
        // Generate return set
        assets = new AssetIdentifier[returnedIds];
        // Copy ids into return buffer
        int linkIdx = start;
        int idIdx = 0;
        while ((linkIdx < links.length) && (idIdx < returnedIds))
        {
          // Ids are taken from link destinations in the order links were returned; the result is
          // flagged unordered below.
          assets[idIdx] = new AssetIdentifier(links[linkIdx].getLinkDestinationId().asString());
          linkIdx++;
          idIdx++;
        }
      }
    }
    log.debug("runSearch retrieved " + assets.length + " assets");

    SearchPluginResult searchPluginResult = new SearchPluginResult();
    // Always reported as security-filtered, whatever applySecurity was; the links come from a task
    // run under the caller's session.
    searchPluginResult.setSecurityFilterApplied(true);
    searchPluginResult.setSearchResultCreated(false);
    searchPluginResult.setAssetIdsAreOrdered(false);
    searchPluginResult.setHitCount(new Long(assets.length));
    // Total hits is the full link count, while hit count is only the size of the returned page.
    searchPluginResult.setTotalHitCount(new Long(links == null ? 0 : links.length));
    searchPluginResult.setAssetIds(assets);
    searchPluginResult.setSearchTypeCounts(searchTypeCounts);
    log.trace("<<runSearch()");
    return searchPluginResult;

  }

  /**
   * Retrieve target assets for links.
   */
  private AssetEntity[] retrieveTargetAssets(Link[] links, TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    log.debug(">>retrieveTargetAssets()");
    AssetEntity[] ret = null;
    // For each link retrieve the destination asset
    List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
    for(int linkIdx=0; linkIdx < links.length; linkIdx ++) {
      // One id per link; duplicate destinations are kept, so counts computed from these assets
      // include them.
      assetIdList.add(new AssetIdentifier(links[linkIdx].getLinkDestinationId().asString()));
    }

    log.debug("Retrieving assets...");
    AssetIdentifier[] ids = (AssetIdentifier[]) assetIdList.toArray(
        new AssetIdentifier[assetIdList.size()]);
    RetrieveAssetsTask retrTask = new RetrieveAssetsTask(ids);
    @SuppressWarnings("rawtypes")
    TaskResult result = retrTask.execute(request, session);
    if (!result.isResultSuccessful()) {
      // Any asset that fails to load aborts the whole count rather than being skipped.
      throw new BaseTeamsException("ComponentMsg131141",
          "Unable load one or more assets that were the destinations of links");
    }
    ret = (AssetEntity[]) result.getResultObject();
    log.debug("<<retrieveTargetAssets()");
    return ret;
  }

  public SearchSuggestionResult retrieveSearchSuggestions(
      SearchSuggestionRequest suggestionRequest,
      ServerPluginResources resources, Integer maxSuggestions)
      throws BaseTeamsException {
    // Suggestions always fail for this plugin.
    throw new BaseTeamsException("message.error.search.suggestions.unsupported", 
        "search suggestions not supported by this plugin");
  }
}
