/*
 * Lists the assets that the session's user is subscribed to and returns their ids as a search
 * plugin result. The asset search, paged search and expected-count entry points all go through
 * runSearch. It loads the user for the session's user id, reads the subscription links leaving
 * that user's participant asset, loads each link's destination asset and filters them. The
 * search's conditions are only checked for which metadata fields they name; their values are never
 * compared. Paging is done in memory over the filtered list, so each runSearch call loads all
 * subscribed assets.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchScalarCondition;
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
 * This asset search plugin implementation retrieves all the assets that the
 * user logged in to the api has subscribed to
 */
public class SubscribedAssetsPlugin implements SearchPluginInterface {
    
    private static Log log = LogFactory.getLog(SubscribedAssetsPlugin.class);
    
    public static final TeamsIdentifier PLUGIN_ID = 
        new TeamsIdentifier("ELDANEX.PLUGIN.SUBSCRIBED ASSETS");

    
    /**
     * No configuration is read and the attributes map is ignored, so initialization never throws.
     */
    public void initialize(Map attributes) throws BaseTeamsException {
        // nothing to do here
    }

    /**
     * Always starts at offset 0 and uses maxHits as the page size; runSearch turns a maxHits of
     * zero or less into no limit.
     */
    public SearchPluginResult runAssetSearch(Search search, 
            ServerPluginResources resources, 
            Integer maxHits,
            boolean applySecurity)
            throws BaseTeamsException {

        return runSearch(search, resources, 0, maxHits, applySecurity);
    }

    /**
     * Gets the count by running the whole search. Passing 0 as maxHits lifts the row limit in
     * runSearch, so the length of the returned id array is the full filtered count; for example, 7
     * subscribed assets left after filtering give 7.
     */
    public Integer getAssetSearchExpectedHitCount(Search search, 
            ServerPluginResources resources,
            boolean applySecurity)
            throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug("In getAssetSearchExpectedHitCount");
        }
        // actually run the search and then return the number of results
        AssetIdentifier assetIds[] =
            runAssetSearch(search, resources, new Integer(0), applySecurity)
                .getAssetIds();

        return new Integer(assetIds.length);
    }
    
    
    /**
     * Looks up the user record for the session's user id and requires exactly one match. A null or
     * empty result and more than one result both throw BaseTeamsException carrying that id.
     */
    private TeamsUser retrieveUser(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveUser()");
        
        UserCriteria criteria = new UserCriteria();
        criteria.setUserId(session.getUserId());
        RetrieveUsersTask task = new RetrieveUsersTask(criteria);
        
        List<TeamsUser> userList = (List<TeamsUser>)task.execute(request, session).getResultObject();
        if (userList == null || userList.isEmpty())
        {
            throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", "Cannot retrieve user with id " + session.getUserId(), session.getUserId());
        }
        if (userList.size() > 1)
        {
            throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", "Mulitple results found for user with id " + session.getUserId(), session.getUserId());
        }
        
        log.trace("<<retrieveUser()");
        
        return userList.get(0);
        
    }

    /**
     * Passes the Long offset and page size to runSearch as ints; a page size of zero or less
     * returns every asset from the offset on.
     */
    public SearchPluginResult runPagedAssetSearch(Search search,
            ServerPluginResources resources, Long offset, Long pageSize,
            boolean applySecurity) throws BaseTeamsException {

        return runSearch(search, resources, offset.intValue(), pageSize
                .intValue(), applySecurity);
    }

    public SearchPluginResult runDirectAssetRetrievalSearch(
            Search search,
            ServerPluginResources resources, 
            Integer maxHits,
            Integer startPos, 
            Integer endPos, 
            boolean applySecurity)
             throws BaseTeamsException{
         return null;
    }

    
    /**
     * Does the work for all the search entry points. The hit count it sets is the length of the
     * returned page, while the total hit count is the size of the whole filtered list, so a caller
     * can page through the list with repeated calls.
     */
    private SearchPluginResult runSearch(Search search,
            ServerPluginResources resources, Integer start, Integer rows,
            boolean applySecurity) throws BaseTeamsException {

        log.trace(">>runSearch()");
        
        // Non-positive row counts mean no limit; MAX_VALUE lets the page run to the end of the
        // list.
        int rowsDesired = rows.intValue();
        if (rowsDesired <= 0) {
            rowsDesired = Integer.MAX_VALUE;
        }
        
        // This request is shared by the user lookup and the link retrieval; the asset load below
        // gets its own request built from the same storage context.
        TaskRequest taskr =
            new TaskRequest(resources.getStorageContext());
        
        TeamsUser user = retrieveUser(taskr, resources.getSecuritySession());
        
        // The user's participant is itself an asset, so its uoi id is the single source whose
        // outgoing links are read.
        AssetIdentifier sourceAssetIds[] = new AssetIdentifier[1];
        sourceAssetIds[0] = new AssetIdentifier(user.getParticipant().getUoiId());
        
        // Only subscription links count; links of other types from the participant are not
        // retrieved.
        TeamsIdentifier linkTypeIds[] = new TeamsIdentifier[1];
        linkTypeIds[0] = LinkTypeConstants.PROJECT_SUBSCRIBED_LINK_TYPE_ID;
        
        RetrieveLinksFromSourceAssetsTask task = 
            new RetrieveLinksFromSourceAssetsTask(sourceAssetIds, linkTypeIds);
        
        TaskResult<Link []> result = task.execute(taskr, 
                resources.getSecuritySession());
        
        // A failed link task stops the search with an exception instead of returning an empty
        // result.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
        }
        
        Link links[] = result.getResultObject();
        
        // loop through the list of assets and collect their Ids
        AssetIdentifier[] assetIds;
        SearchTypeCounts searchTypeCounts = null;
        long totalHitCount = 0;
        
        // With no links array the result is empty with a total of zero, and if type counts were
        // requested they come from the no-argument constructor.
        if (links == null)
        {
            assetIds = new AssetIdentifier[0];
            if (search.isTypeCountsRequested())
            {
                searchTypeCounts = new SearchTypeCounts();
            }
        }
        else
        {
            AssetEntity [] assetEntities = 
                retrieveTargetAssets(links, 
                    new TaskRequest(resources.getStorageContext()), 
                    resources.getSecuritySession());
            
            boolean hideDeleted = false;
            boolean hideOldVersions = false;
            boolean hidePropertyTemplates = false;

            // Each scalar condition on content status, latest version or content type switches on
            // the matching hide rule below. The condition's own operator and value are not read,
            // and other kinds of condition are ignored.
            List<SearchCondition> filterConditionList = search
                    .getConditionList();
            

            if(filterConditionList!= null)
            {
                for(SearchCondition filterCondition : filterConditionList){

                    if (filterCondition != null
                            && filterCondition instanceof SearchScalarCondition) {

                        TeamsIdentifier fieldId = ((SearchScalarCondition) filterCondition)
                                .getMetadataFieldId();

                        if (MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_STATUS
                                .equals(fieldId)) {
                            hideDeleted = true;
                        } else if (MetadataFieldConstants.METADATA_FIELD_ID__IS_LATEST_VERSION
                                .equals(fieldId)) {
                            hideOldVersions = true;
                        } else if (MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE
                                .equals(fieldId)) {
                            hidePropertyTemplates = true;
                        }
                    }
                }
            }
            
            List<Asset> assetList = filterAssetEntities(assetEntities, 
                    hideDeleted,
                    hideOldVersions,
                    hidePropertyTemplates);
            
            // The total is taken before paging, so it counts every asset that passed the filters.
            totalHitCount = assetList.size();
            // Each filtered asset is counted once. A Container counts as a container whatever its
            // model, a non-container with the participant model id counts as a user, and anything
            // else counts as an asset. For example, two containers, one participant and three
            // documents give 3 assets, 2 containers and 1 user.
            if (search.isTypeCountsRequested())
            {
                long assetCount = 0;
                long containerCount = 0;
                long userCount = 0;
                
                if (!assetList.isEmpty())
                {
                    for (Asset asset : assetList)
                    {
                        if (asset instanceof Container)
                        {
                            containerCount++;
                        }
                        else
                        {
                            if (MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset
                                    .getMetadataModelId()))
                            {
                                userCount++;
                            }
                            else
                            {
                                assetCount++;
                            }
                        }
                    }
                }
                searchTypeCounts = new SearchTypeCounts(assetCount, containerCount, userCount);
            }
            // An offset at or past the end yields an empty page, not an error.
            if (assetList.size() <= start.intValue()) {
                assetIds = new AssetIdentifier[0];
            } else {
                // The page holds rowsDesired ids or whatever remains after start, whichever is
                // fewer. For example, 10 assets, start 8 and 5 rows give 10 - 8 = 2 ids, taken
                // from list positions 8 and 9.
                int returnedIds = rowsDesired;
                if (assetList.size() - start.intValue() < rowsDesired) {
                    returnedIds = assetList.size() - start.intValue();
                }

                assetIds = new AssetIdentifier[returnedIds];
                int idx = start.intValue();
                int idIdx = 0;
                for (; idx < assetList.size() && idIdx < returnedIds; idx++, idIdx++) {
                    assetIds[idIdx] = assetList.get(idx).getAssetId();
                }
            }
        }

        log.debug("runSearch retrieved " + assetIds.length + " assets");

        SearchPluginResult searchPluginResult = new SearchPluginResult();
        // The ids are reported as security filtered and not ordered, and no stored search result
        // is reported as created.
        searchPluginResult.setSecurityFilterApplied(true);
        searchPluginResult.setSearchResultCreated(false);
        searchPluginResult.setAssetIdsAreOrdered(false);
        searchPluginResult.setHitCount(new Long(assetIds.length));
        searchPluginResult.setTotalHitCount(totalHitCount);
        searchPluginResult.setAssetIds(assetIds);
        searchPluginResult.setSearchTypeCounts(searchTypeCounts);
        
        log.trace("<<runSearch()");
        
        return searchPluginResult;
    }

    /**
     * Retrieves the target assets from the links.  No search filters are actually applied
     * @param links
     */
    private AssetEntity [] retrieveTargetAssets(Link [] links, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Maps each link to its destination id, in link order and with duplicates kept, and loads
        // those assets in one RetrieveAssetsTask. A failed task throws; otherwise the task's
        // result object is cast to an AssetEntity array.
        log.debug(">>retrieveTargetAssets()");
        
        AssetEntity ret [] = null;
        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
        for (int linkIdx=0; linkIdx<links.length; linkIdx++)
        {
            assetIdList.add(new AssetIdentifier(links[linkIdx].getLinkDestinationId().asString()));
        }
        
        log.debug("Retrieving assets...");
        AssetIdentifier ids [] = assetIdList.toArray(new AssetIdentifier[assetIdList.size()]);
        RetrieveAssetsTask retrTask = new RetrieveAssetsTask(ids);
        TaskResult result = retrTask.execute(request, session);
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg131141", "Unable load one or more assets that were the destinations of links");
        }
        
        ret = (AssetEntity[])result.getResultObject();
        log.debug("<<retrieveTargetAssets()");
        
        return ret;
    }
    
    /**
     * Suggestions are not supported: every call throws BaseTeamsException.
     */
    public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
            ServerPluginResources resources, 
            Integer maxSuggestions)
        throws BaseTeamsException
    {
        throw new BaseTeamsException("message.error.search.suggestions.unsupported", 
                "search suggestions not supported by this plugin");
    }

    
    /**
     * Keeps, in their original order, the assets of entities that are non-null, hold an asset and
     * are not rejected by a switched-on hide rule. The rules are checked as an else-if chain and
     * each string comparison ignores case. With hideDeleted on, a content state of "deleted" drops
     * the entity; with hideOldVersions on, a version that is not the latest drops it; with
     * hidePropertyTemplates on, a content type of SHORTCUT drops it.
     */
    private List<Asset> filterAssetEntities(AssetEntity [] assetEntities, 
            boolean hideDeleted,
            boolean hideOldVersions,
            boolean hidePropertyTemplates)
    {
        List<Asset> assetList = new ArrayList<Asset>();
        for (AssetEntity entity : assetEntities)
        {
            if (entity != null && entity.getAsset() != null)
            {
                boolean haveValidAsset = true;
                
                if (hideDeleted
                        && "DELETED"
                                .equalsIgnoreCase(entity.getContentState()))
                {
                    haveValidAsset = false;
                }
                
                else if (hideOldVersions && !entity.isLatestUoiVersion())
                {
                    haveValidAsset = false;
                }
                else if (hidePropertyTemplates
                        && "SHORTCUT"
                                .equalsIgnoreCase(entity.getContentType()))
                {
                    haveValidAsset = false;
                }

                if (haveValidAsset)
                {
                    assetList.add(entity.getAsset());
                }
            }
           
        }
        
        return assetList;
    }
    
}
