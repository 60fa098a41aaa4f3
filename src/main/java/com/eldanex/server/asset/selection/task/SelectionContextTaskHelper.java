package com.eldanex.server.asset.selection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetCollectionSelectionContext;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.CategorySelectionContext;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.LightboxSelectionContext;
import com.eldanex.asset.selection.RecentAccessSelectionContext;
import com.eldanex.asset.selection.ReviewJobSelectionContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.asset.selection.SelectionConstants.Descendants;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildSortField;
import com.eldanex.container.ContainerConstants.ChildSortOrder;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxConstants.LightboxSortField;
import com.eldanex.lightbox.LightboxConstants.LightboxSortOrder;
import com.eldanex.lightbox.LightboxSortCriteria;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.search.util.SearchServiceUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.task.GetAllReachableDescendantsTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.export.task.RetrieveExportURLTask;
import com.eldanex.server.lightbox.task.RetrieveAssetIdsLightboxTask;
import com.eldanex.server.recent.task.RetrieveRecentAccessObjectsByTypeTask;
import com.eldanex.server.reviewjob.task.RetrieveAssetIdListBySelectionContext;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.user.preference.UserPreferenceData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains helper functions that can be commonly used by 
 * asset selection across all modules/task.
 */
public class SelectionContextTaskHelper {
    private static final Log log = LogFactory.getLog(SelectionContextTask.class);
    
    private static final TeamsIdentifier GENERAL_SORT_PREFERENCE = new TeamsIdentifier("ELDANEX.PREFERENCE.GENERAL.SORT_CRITERIA");
    private static final String SEARCH_DEF_ORDER = "OTMM_SEARCH_ID_RELEVANCE";

    
    /**
     * This method retrieves the collection of asset ids given the 
     * folder selection context. 
     * <p>
     * If a positive count is provided the children are retrieved 
     * page by page starting at the given start index.
     * <p>
     * If no count is provided with descendants flagged as ALL, all 
     * the reachable descendants of the folder are included in the result.
     * 
     * @param folderSelectionContext {@link FolderSelectionContext} 
     * 	object
     * @param startIndex index of the first record
     * @param count number of records that should be returned
     * @param request {@link TaskRequest} object
     * @param session {@link SecuritySession} object
     * @return  List of {@link TeamsIdentifier}s
     * @throws BaseTeamsException in case of any errors
     */
    public static List<TeamsIdentifier> getAssetIdsByFolderSelectionContext(FolderSelectionContext folderSelectionContext,
                    Long startIndex, 
                    Long count,
                    TaskRequest request, 
                    SecuritySession session
    				) throws BaseTeamsException
    {
        log.trace(">>>getAssetIdsByFolderSelectionContext");
        
        List<TeamsIdentifier> assetIds = null;

        log.debug("Folder Id: " + folderSelectionContext.getFolderId().asString());

        /**
         * Wrap the folder id in a RootIdentifier if it denotes a root folder.
         */
        TeamsIdentifier folderId = folderSelectionContext.getFolderId();
        if (isRootIdentifier(folderId, session)) {
            // Root folders are passed on as a RootIdentifier, so every child and descendant task
            // below gets the wrapped id rather than the raw one.
            folderId = new RootIdentifier(folderId);
        }

        /**
         * If the descendants are flagged as ALL and if either the 
         * count value is greater than zero or the exclusion 
         * list is not empty then fetch the immediate children, 
         * exclude the specified list of assets and add the 
         * descendants of the remaining containers.
         */
        if (folderSelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.ALL) {
            
            /**
             *  Retrieve child Ids with pagination and exclusions
             */
            if ((count != null && count > 0) || 
                    (folderSelectionContext.getExclusionAssetIdList() != null && !folderSelectionContext.getExclusionAssetIdList().isEmpty())) {
                
                // The page is taken over assets and containers together, whatever child type was
                // asked for. This is needed so that containers on the page can still be expanded
                // into their descendants when only assets are wanted.
                GetChildIdsTask task = new GetChildIdsTask(folderId, 
                        startIndex.intValue(), 
                        count != null ? count.intValue() : 0, 
                        ChildType.ASSETS_AND_CONTAINERS, 
                        folderSelectionContext.getSortCriteria());
                
                TaskResult<UoiList> taskResult = task.execute(request, session);
                
                assetIds = taskResult.getResultObject();
                
                if (assetIds == null || assetIds.isEmpty()) {
                    return new ArrayList<TeamsIdentifier>();
                }

                // A LinkedHashSet keeps the page order, drops duplicate ids and makes the
                // exclusion removal and descendant merge cheap.
                Set<TeamsIdentifier> assetIdSet = new LinkedHashSet<TeamsIdentifier>(assetIds);

                // Exclusions are applied before containers are looked up, so an excluded container
                // adds none of its descendants. Descendants added later are not checked against
                // the exclusion list.
                if (folderSelectionContext.getExclusionAssetIdList() != null) {
                    assetIdSet.removeAll(folderSelectionContext.getExclusionAssetIdList());
                }

                // If the exclusions removed everything on the page, return early; there are no
                // containers left to expand.
                if (assetIdSet.isEmpty()) {
                    return new ArrayList<TeamsIdentifier>();
                }

                // The containers are found before the child type filter runs. Even when only
                // assets are returned, the containers on the page are still expanded below.
                List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(assetIdSet, session, request.getStorageContext());
                
                if (ChildType.ASSETS.equals(folderSelectionContext.getChildType())) {
            
                    if (containerIds != null && !containerIds.isEmpty()) {

                        assetIdSet.removeAll(containerIds);
                    }
            
                } else if (ChildType.CONTAINERS.equals(folderSelectionContext.getChildType())) {
                    // For CONTAINERS, the set is rebuilt from the container list alone, so plain
                    // assets on the page are dropped.
                    assetIdSet = new LinkedHashSet<TeamsIdentifier>(containerIds);
                }

                // Descendants are appended after the page entries, so the result is larger than
                // count whenever the page holds containers.
                Set<TeamsIdentifier> descendantIds = getDescendents(containerIds, folderSelectionContext.getIncludeDescendants(), 
                        folderSelectionContext.getChildType(), !folderSelectionContext.getIncludeDeletedAssets(), folderSelectionContext.getSortCriteria(), request, session);
                assetIdSet.addAll(descendantIds);

                assetIds = new ArrayList<TeamsIdentifier>(assetIdSet);
            }
            else {

                // With no positive count and no exclusions, the whole reachable tree is fetched in
                // one call and startIndex is not used.
                GetAllReachableDescendantsTask getAllDescendantsTask = new GetAllReachableDescendantsTask(folderId, folderSelectionContext.getChildType());
            
                getAllDescendantsTask.setIgnoreDeletedFolderHierarchy(!folderSelectionContext.getIncludeDeletedAssets());
                getAllDescendantsTask.setSortOrder(folderSelectionContext.getSortCriteria());
            
                Set<TeamsIdentifier> assetIdSet = getAllDescendantsTask.execute(request, session).getResultObject();

                assetIds = new ArrayList<TeamsIdentifier>(assetIdSet);
            }
        }
        
        /**
         * If the descendants are flagged as IMMEDIATE then fetch the asset ids using the start index and count
         * values.
         */
        else if (folderSelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.IMMEDIATE) {
            
            /**
            *  Retrieve child Ids with pagination (child limit) and filter out the containers
            */
            if ((count != null && count > 0) && 
                    !ChildType.ASSETS_AND_CONTAINERS.equals(folderSelectionContext.getChildType())) {
                
                // Assets and containers are paged together and then filtered here, so a page of
                // count entries can yield fewer ids of the wanted type. For example, 10 children
                // made of 4 folders and 6 assets give 6 ids for ASSETS.
                GetChildIdsTask task = new GetChildIdsTask(folderId, 
                        startIndex.intValue(), 
                        count.intValue(), 
                        ChildType.ASSETS_AND_CONTAINERS, 
                        folderSelectionContext.getSortCriteria());
                
                TaskResult<UoiList> taskResult = task.execute(request, session);
                
                assetIds = taskResult.getResultObject();
                
                if (assetIds != null && !assetIds.isEmpty()) {
                    // When ASSETS is asked for, the containers are removed from this list in
                    // place. When CONTAINERS is asked for, this list is replaced by the container
                    // list.
                    List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(assetIds, session, request.getStorageContext());
                    
                    if (ChildType.ASSETS.equals(folderSelectionContext.getChildType())) {
                        if (containerIds != null && !containerIds.isEmpty()) {
                            assetIds.removeAll(containerIds);
                        }
                    } else if (ChildType.CONTAINERS.equals(folderSelectionContext.getChildType())) {
                        assetIds = containerIds;
                    }
                }
            }
            else {
                
                // Without a positive count, or for ASSETS_AND_CONTAINERS, the task filters by
                // child type itself, so no local filtering is needed.
                GetChildIdsTask task = new GetChildIdsTask(folderId, startIndex.intValue(), count != null ? count.intValue() : 0, 
                        folderSelectionContext.getChildType(), folderSelectionContext.getSortCriteria());
            
                TaskResult<UoiList> taskResult = task.execute(request, session);
            
                assetIds = taskResult.getResultObject();
            }
            
            // Exclusions are removed after paging, so a page can come back shorter than count.
            if (assetIds != null && assetIds.size() > 0) {
                if (folderSelectionContext.getExclusionAssetIdList() != null) {
                    assetIds.removeAll(folderSelectionContext.getExclusionAssetIdList());
                }
            }
        }

        log.trace("<<<getAssetIdsByFolderSelectionContext");

        // This is null when the descendants flag is neither ALL nor IMMEDIATE.
        return assetIds;
    }
    
    
    /**
     * This method fetches all the assets marked with the specified category.
     * <p>
     * The assets are retrieved with a paged search using the given 
     * start index and count. If descendants are flagged as ALL, assets 
     * of narrower categories are matched as well.
     * 
     * @param categorySelectionContext {@link CategorySelectionContext} object
     * @param startIndex index of the first record
     * @param count number of records that should be returned
     * @param request {@link TaskRequest} object
     * @param session {@link SecuritySession} object
     * @return list of {@link TeamsIdentifier}s
     * @throws BaseTeamsException in case of any errors
     */
    public static List<TeamsIdentifier> getAssetIdsByCategorySelectionContext(CategorySelectionContext categorySelectionContext, 
                    Long startIndex, Long count,
                    TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAssetIdsByCategorySelectionContext");
        
        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();


        // NONE selects nothing for a category; the empty list is returned without running a
        // search.
        if(categorySelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.NONE)
            return assetIds;

        log.debug("Category Id: " + categorySelectionContext.getCategoryId());
        
        List<SearchCondition> searchConditions = new ArrayList<SearchCondition>();
        // The category id is parsed as a number to build the vocabulary condition.
        SearchVocabularyCondition vocabCondition = new SearchVocabularyCondition(new TeamsNumberIdentifier(new Long(categorySelectionContext.getCategoryId())));
        if(SelectionConstants.Descendants.ALL == categorySelectionContext.getIncludeDescendants())
        {
                // ALL also matches assets tagged with any narrower category, not just the given
                // one.
                vocabCondition.setShouldMatchNarrowerThan(true);
        }
        searchConditions.add(vocabCondition);
                
        Search search = new Search();
        search.setIsInternal(true);
        search.setConditionList(searchConditions);
        search.setApplySearchFilterUserPrefs(categorySelectionContext.isApplySearchFilterUserPrefs());
        // Category selection always searches through the Solr plugin, whatever the caller's search
        // settings are.
        search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
        search.setSortFieldList(categorySelectionContext.getSortCriteria());
        
        
        RunPagedAssetSearchTask runPagedAssetSearchTask = new RunPagedAssetSearchTask(search, 
                        startIndex, count, false);

        TaskResult<SearchPagedResult> taskResult = runPagedAssetSearchTask.execute(request, session);

        SearchPagedResult result = taskResult.getResultObject();

        // A null result is treated as an internal error rather than as "no hits".
        if (result == null) {
            throw new BaseTeamsException("message.error.search.running", 
                                         "task returned null search result summary; should never happen");
        }

        // Asset ids are copied only when the search reports hits.
        if (result.getHitCount() > 0) {
            assetIds.addAll(result.getAssetIdList());
        }




        log.trace("<<<getAssetIdsByCategorySelectionContext");
        
        return assetIds;
    }
    
    
    /**
     * This method fetches all the asset ids while performing search with 
     * the saved search or the search configuration id if 
     * specified in the selection context.
     * <p>
     * The assets are retrieved with a paged search using the given 
     * start index and count. Descendants of the returned containers 
     * are added unless descendants are flagged as NONE.
     * 
     * @param searchSelectionContext {@link SearchSelectionContext} object
     * @param startIndex index of the first record
     * @param count number of records that should be returned
     * @param request {@link TaskRequest} object
     * @param session {@link SecuritySession} object
     * @return list of {@link TeamsIdentifier}s
     * @throws BaseTeamsException in case of any errors
     */
    public static List<TeamsIdentifier> getAssetIdsBySearchSelectionContext(SearchSelectionContext searchSelectionContext, 
                    Long startIndex, Long count,
                    TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAssetIdsBySearchSelectionContext");
        
        Search search = null;
        
        TeamsNumberIdentifier savedSearchId = searchSelectionContext.getSavedSearchId();
        
        /**
         * A saved search id takes precedence over the search configuration id
         */
        if (savedSearchId != null)
        {
            log.debug("Saved Search Id: " + savedSearchId.asString());

            /**
             * We have a saved search id;  first we need to retrieve the search object.
             */
            RetrieveSavedSearchTask retrieveSavedSearchTask = new RetrieveSavedSearchTask(savedSearchId);

            TaskResult<Search> result = retrieveSavedSearchTask.execute(request, session);
            search = result.getResultObject();
            
            /**
             * We have to modify this object with the settings of the selection context
             */
            modifySavedSearchUsingSelectionContext(search, searchSelectionContext, session);
        }
        else
        {
            TeamsNumberIdentifier searchConfigId = searchSelectionContext.getSearchConfigId();
            
            if (searchConfigId != null)
            {
                /**
                 * Since no saved search id has been specified we use the search configuration.
                 */
                log.debug("Search Configuration Id: " + searchConfigId.asString());

                RetrieveSearchConfigurationTask retrieveSearchConfigurationTask = new RetrieveSearchConfigurationTask(searchConfigId);

                SearchConfiguration searchConfiguration =
                    retrieveSearchConfigurationTask.execute(request, session).getResultObject();
                search = searchConfiguration.getSearch();
                
                // When a configuration is given, its own plugin is kept and the context plugin id
                // is only warned about.
                if(searchSelectionContext.getSearchPluginId() != null &&
                        !searchSelectionContext.getSearchPluginId().isEmpty())
                {
                      // Ignore search_plugin_id parameter if search_config_id is also specified.
                        log.warn("Both search_config_id and search_plugin_id parameters were specified. The" +
                                    " search_plugin_id parameter will be ignored.");
                }
            } 
            else 
            {
                /**
                 * Since neither a saved search id nor a search configuration id has been specified, we 
                 * create a new Search object with the plugin id specified.
                 */
                search = new Search();
                
                log.debug("Search plugin id: " + searchSelectionContext.getSearchPluginId());
                if(searchSelectionContext.getSearchPluginId() != null &&
                        !searchSelectionContext.getSearchPluginId().isEmpty())
                {
                    search.setPluginId(new TeamsIdentifier(searchSelectionContext.getSearchPluginId()));
                } 
                else 
                {
                    // With no plugin id given, the search defaults to Solr.
                    search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
                    log.debug("Search plugin id is null. Setting solr search plugin id in search");
                }
                
                if(searchSelectionContext.getFixedConditionList() != null)
                    search.setFixedConditionList(searchSelectionContext.getFixedConditionList());
            }                
                
            /**
             * We have to make the search as internal
             */
            search.setIsInternal(true);
            
            // Keyword queries, keyword filters, the folder filter, the default operator and the
            // language code are applied only when the plugin is not the database plugin. Facet
            // restrictions follow the same rule below.
            if (!SearchConstants.DATABASE_SEARCH_PLUGIN_ID.equalsId(search.getPluginId()))
            {
                    /**
                     * Keywords, keyword filters and the folder filter only apply 
                     * to non-database searches.
                     */
                    addKeywordQuery(searchSelectionContext, search, null);
                    addKeywordFilters(searchSelectionContext, search);
                    if (searchSelectionContext.getFolderFilterId() != null)
                        populateFolderFilter(search, searchSelectionContext, session);
                    search.setDefaultOperator(searchSelectionContext.getDefaultOperator());

                    search.setMultilingualLanguageCode(searchSelectionContext.getMultilingualLanguageCode());
            }
            
            // A condition list in the context replaces the configuration's conditions; it is not
            // merged with them.
            if(searchSelectionContext.getSearchConditionList() != null)
                search.setConditionList(searchSelectionContext.getSearchConditionList());
            
            if(searchSelectionContext.getFacetRestrictionList()!=null &&
               !SearchConstants.DATABASE_SEARCH_PLUGIN_ID.equalsId(search.getPluginId()))
                    search.setFacetFieldRestrictionList(searchSelectionContext.getFacetRestrictionList());

        }        
        
        // An empty or missing sort list keeps whatever sort the saved search or configuration
        // already has.
        if(searchSelectionContext.getSortCriteria() != null &&
               !searchSelectionContext.getSortCriteria().isEmpty())
        {
            search.setSortFieldList(searchSelectionContext.getSortCriteria());
        }
        
        search.setApplySearchFilterUserPrefs(searchSelectionContext.isApplySearchFilterUserPrefs());
        /**
         * We search the assets using the plugin specified in the search object.
         */
        RunPagedAssetSearchTask runPagedAssetSearchTask = new RunPagedAssetSearchTask(search, startIndex, count, false);
        
        SearchPagedResult searchPagedResult = runPagedAssetSearchTask.execute(request, session).getResultObject();

        /**
         * We fetch all the ids from the {@link SearchPagedResult}. 
         */
        List<AssetIdentifier> assetIdentifiers = searchPagedResult.getAssetIdList();

        // An empty page returns an empty list before any exclusion or descendant work.
        if(assetIdentifiers == null || assetIdentifiers.size() == 0)
            return new ArrayList<TeamsIdentifier>();
        
        List<TeamsIdentifier> assetIds = convertAssetIdListToTeamsIdList(assetIdentifiers);
        
        // The set keeps the hit order while removing duplicate ids.
        Set<TeamsIdentifier> assetIdsSet = new LinkedHashSet<TeamsIdentifier>();
        assetIdsSet.addAll(assetIds);

        /**
         * Check whether the exclusion list is empty
         */
        if((searchSelectionContext.getExclusionAssetIdList() != null) && (searchSelectionContext.getExclusionAssetIdList().size() > 0))
        {
            // The exclusion ids are converted to plain identifiers so that the removal compares
            // like with like.
            assetIdsSet.removeAll(convertAssetIdListToTeamsIdList(searchSelectionContext.getExclusionAssetIdList()));
        }
        
        if (searchSelectionContext.getIncludeDescendants() != Descendants.NONE) {
            List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(new ArrayList<TeamsIdentifier>(assetIdsSet), session, request.getStorageContext());
            
            if (ChildType.ASSETS.equals(searchSelectionContext.getChildType())) {
            
                assetIdsSet.removeAll(containerIds);
            
            } else if (ChildType.CONTAINERS.equals(searchSelectionContext.getChildType())) {
                // Unlike the folder path, CONTAINERS here keeps only the hits that are containers,
                // using retainAll.
                assetIdsSet.retainAll(containerIds);
            }

            // Descendants are fetched with no sort order, and they are appended after the search
            // hits.
            Set<TeamsIdentifier> descendantIds = getDescendents(containerIds, searchSelectionContext.getIncludeDescendants(),
                    searchSelectionContext.getChildType(), !searchSelectionContext.getIncludeDeletedAssets(), null, request, session);
            assetIdsSet.addAll(descendantIds);
        }

        log.trace("<<<getAssetIdsBySearchSelectionContext");

        // The result can hold more than count ids, because descendants of containers on the page
        // are added to it.
        return new ArrayList<TeamsIdentifier>(assetIdsSet);
    }
    
    private static void populateFolderFilter (Search search, 
                                              SearchSelectionContext searchSelectionContext, 
                                              SecuritySession session)
            throws BaseTeamsException
    {
        // A missing filter type defaults to "all".
        String folderFilterType = searchSelectionContext.getFolderFilterType();
        if (folderFilterType == null) {
            log.debug("The folder filter type is not specified in the context. Setting it as 'all'.");
            folderFilterType = "all";           
        }
        
        // The folder filter id is trimmed before it is resolved, so surrounding spaces are
        // ignored.
        AssetIdentifier folderFilterId = 
            SearchServiceUtil.getContainerFilterIdentifier(session, searchSelectionContext.getFolderFilterId().trim());

        SearchContainerFilter containerFilter = new SearchContainerFilter(folderFilterId, folderFilterType);             
        search.setContainerFilter(containerFilter);
    }

    
    /**
     * This method basically updates the search and make a decision based on the 
     * following flags that are passed in as a part of the selection context.
     * <br>
     * Each of this flags actually indicate whether the updates that is made using the 
     * specified settings should be ignored or merged. The search object that has
     * to be updated is the one retrieved using the saved search id.
     * 
     * @param search {@link Search} object
     * @param searchSelectionContext {@link SearchSelectionContext}  object
     * @param session {@link SecuritySession} object
     * @throws BaseTeamsException in case of any errors 
     */
    private static void modifySavedSearchUsingSelectionContext(Search search, 
                                            SearchSelectionContext searchSelectionContext, 
                                                SecuritySession session) throws BaseTeamsException
    {
        
        // The keyword scope and the filter scope each default to properties and content when the
        // context gives none.
        TeamsIdentifier scopeId = SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT;
        if (searchSelectionContext.getKeywordScopeId() != null)
            scopeId = new TeamsIdentifier(searchSelectionContext.getKeywordScopeId().toString());
        

        TeamsIdentifier filterScopeId = SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT;
        if (searchSelectionContext.getKeywordFilterScopeId() != null)
            filterScopeId = new TeamsIdentifier(searchSelectionContext.getKeywordFilterScopeId().toString());
            

        // Facet restrictions from the context are merged into the saved ones or replace them,
        // depending on isMergeFilters.
        if(searchSelectionContext.getFacetRestrictionList() != null )
        {
            if(searchSelectionContext.isMergeFilters() == true)
            {
                // Merge the filter in the context with the one in the saved search
                search.setFacetFieldRestrictionList(SearchServiceUtil.mergeFacetRestrictionLists(search.getFacetFieldRestrictionList(), 
                        searchSelectionContext.getFacetRestrictionList()));
            } 
            else 
            {
                // set the filter from the context, overwriting the one from saved search, if any
                search.setFacetFieldRestrictionList(searchSelectionContext.getFacetRestrictionList());
            }
        }
        else 
        {
            // Without merging and with no context facets, the saved facets are cleared rather than
            // kept.
            if(searchSelectionContext.isMergeFilters() == false)
            {              
                 // we set the facet filter list to null, since there 
                 // 1) is no facet filter specified in the context
                 // 2) we want to ignore any filter in the saved search
                 search.setFacetFieldRestrictionList(null);
            }
        }

        // Fulltext conditions are split into keyword conditions (isFilterCondition false) and
        // filter conditions (true). Without merging, the saved keywords survive only if the
        // context gives no keyword and does not ignore them; the saved filters never survive.
        if(searchSelectionContext.isMergeFilters() == false)
        {
            if(searchSelectionContext.isIgnoreKeywordQuery() == false &&
                (searchSelectionContext.getKeywordQuery() == null ||
                    searchSelectionContext.getKeywordQuery().length() <=0))
            {
                // The keywords of the saved search are kept and its filter 
                // conditions are dropped, since
                // 1) there is no keywords specified in the context
                // 2) the keywords of the saved search are not ignored
                
                List<SearchFulltextCondition> existingFulltextConditionList = search.getFulltextConditionList();

                if(existingFulltextConditionList != null)
                {
                    // Retain only the non-filter conditions
                    List<SearchFulltextCondition> newFulltextConditionList = new ArrayList<SearchFulltextCondition>();

                    boolean haveFirstCondition = false;
                    for(SearchFulltextCondition fulltextCondition: existingFulltextConditionList)
                    {
                        if(fulltextCondition.isFilterCondition() == false)
                        {
                            // The first kept condition loses its relational operator, so the list
                            // never starts with "and" or "or". For example, from [k1, f1, k2(or)]
                            // this keeps [k1(null), k2(or)].
                            if(haveFirstCondition == false)
                            {
                                // Set the relational operator to null as this is the first condition in the list
                                fulltextCondition.setRelationalOperator(null);
                            }

                            newFulltextConditionList.add(fulltextCondition);
                            haveFirstCondition = true;
                        }
                    }
                    search.setFulltextConditionList(newFulltextConditionList);
                }                
            } else {
                // Here the saved keywords are ignored or replaced by a new keyword, so every saved
                // fulltext condition is dropped.
                search.setFulltextConditionList(new ArrayList<SearchFulltextCondition>());
            }
        }
        else
        {
            // When merging, the saved filters are kept, and the saved keywords are dropped if they
            // are ignored or a new keyword replaces them. Otherwise the saved list is left as it
            // is.
            if (searchSelectionContext.isIgnoreKeywordQuery()
                    || (searchSelectionContext.getKeywordQuery() != null && searchSelectionContext.getKeywordQuery().length() > 0)) {
                // Retain only the filter conditions
                List<SearchFulltextCondition> existingFulltextConditionList = search.getFulltextConditionList();
                if (existingFulltextConditionList != null) {
                    List<SearchFulltextCondition> newFulltextConditionList = new ArrayList<SearchFulltextCondition>();

                    boolean haveFirstCondition = false;
                    for (SearchFulltextCondition fulltextCondition : existingFulltextConditionList) {
                        // Set the relational operator to null as this is the first condition in the list
                        if (fulltextCondition.isFilterCondition()) {
                            // The first kept filter loses its operator, so the list stays well
                            // formed if nothing is placed before it.
                            if (haveFirstCondition == false) {
                                fulltextCondition.setRelationalOperator(null);
                            }

                            newFulltextConditionList.add(fulltextCondition);
                            haveFirstCondition = true;
                        }
                    }

                    search.setFulltextConditionList(newFulltextConditionList);
                }
            }
        }

        // A context keyword goes first, followed only by the filter conditions already on the
        // search. Any keyword condition still present is dropped at this step.
        if(searchSelectionContext.getKeywordQuery() != null &&
            searchSelectionContext.getKeywordQuery().length() >0)
        {
            // The keyword query comes first, followed by the existing filter conditions
            List<SearchFulltextCondition> newFulltextConditionList = new ArrayList<SearchFulltextCondition>();

            SearchFulltextCondition ftCondition = new SearchFulltextCondition(searchSelectionContext.getKeywordQuery(), scopeId);
            newFulltextConditionList.add(ftCondition);
            
            List<SearchFulltextCondition> existingFulltextConditionList = search.getFulltextConditionList();

            if(existingFulltextConditionList != null)
            {
                boolean haveFirstCondition = false;
                for(SearchFulltextCondition fulltextCondition: existingFulltextConditionList)
                {
                    if(fulltextCondition.isFilterCondition())
                    {
                        if(haveFirstCondition == false)
                        {
                            // The first filter now follows the keyword, so it gets "and". For
                            // example, the saved list [k1, f1, f2(and)] with merging and keyword
                            // "x" becomes [x, f1(and), f2(and)].
                            fulltextCondition.setRelationalOperator("and");
                        }

                        newFulltextConditionList.add(fulltextCondition);
                        haveFirstCondition = true;
                    }
                }
           }
           search.setFulltextConditionList(newFulltextConditionList);
        }
            
        // Each non-empty keyword filter is appended as a filter condition. It gets "and" unless it
        // is the first condition in the list.
        if(searchSelectionContext.getKeywordFilterList() != null &&
        		!searchSelectionContext.getKeywordFilterList().isEmpty())
        {
        	for(String keywordFilter : searchSelectionContext.getKeywordFilterList())
        	{
	            if(keywordFilter != null && !keywordFilter.isEmpty())
	            {
	                SearchFulltextCondition keywordFilterCondition = new SearchFulltextCondition(keywordFilter, filterScopeId);
	                keywordFilterCondition.setFilterCondition(true);
	    
	                
	                List<SearchFulltextCondition> fulltextConditionList = search.getFulltextConditionList();
	                
	                if(fulltextConditionList == null)
	                    fulltextConditionList = new ArrayList<SearchFulltextCondition>();
	                
	                if(fulltextConditionList.isEmpty())
	                    fulltextConditionList.add(keywordFilterCondition);
	                else
	                {
	                    keywordFilterCondition.setRelationalOperator("and");
	                    fulltextConditionList.add(keywordFilterCondition);
	                }
	                
	                search.setFulltextConditionList(fulltextConditionList);
	            }
        	}
        }
        
        // Either the ignore flag or a context list clears the saved conditions. A context list
        // then replaces them.
        if(searchSelectionContext.isIgnoreSearchConditionList() || searchSelectionContext.getSearchConditionList() != null)
        {
            search.setConditionList(new ArrayList<SearchCondition>());
            if(searchSelectionContext.getSearchConditionList() != null)
                search.setConditionList(searchSelectionContext.getSearchConditionList());
        }
        
        // A context folder filter replaces the saved one. The ignore flag with no context filter
        // removes the saved one.
        if(searchSelectionContext.isIgnoreFolderFilter() || searchSelectionContext.getFolderFilterId() != null)
        {
            if (searchSelectionContext.getFolderFilterId() != null) {
                populateFolderFilter(search, searchSelectionContext, session);
            } else {
                search.setContainerFilter(null);
            }
        }
        
        // The language code is only overwritten when the context gives one; otherwise the saved
        // value stays.
        if(searchSelectionContext.getMultilingualLanguageCode() != null)
        {
             search.setMultilingualLanguageCode(searchSelectionContext.getMultilingualLanguageCode());
        }
     }
  
    /**
     * This method adds a keyword query to a Search. It is the user's responsibility to
     * check the searchSelectionContext.isIgnoreKeywordQuery() setting.
     * 
     * Note that the search will not add a relational operator if the relationOperator
     * parameter is blank. It will assume one has already been added.
     * 
     * @param searchSelectionContext
     * @param search
     * @param relationOperator
     */
    private static void addKeywordQuery (SearchSelectionContext searchSelectionContext, 
                                         Search search, String relationOperator) {
        // Empty or missing keywords add nothing. getFulltextConditionList must be non-null here,
        // because its size is read.
        if(searchSelectionContext.getKeywordQuery() != null &&
               searchSelectionContext.getKeywordQuery().length() >0) {
                    
                TeamsIdentifier scopeId = SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT;
                if (searchSelectionContext.getKeywordScopeId() != null) {
                    scopeId = new TeamsIdentifier(searchSelectionContext.getKeywordScopeId().toString());
                }

                SearchFulltextCondition ftCondition = new SearchFulltextCondition(searchSelectionContext.getKeywordQuery(), scopeId);
                // The operator is set only when other conditions already exist and a non-blank
                // operator was passed; otherwise the condition is added with none.
                if (search.getFulltextConditionList().size() > 0 && StringUtils.isNotBlank(relationOperator))  {
                    ftCondition.setRelationalOperator(relationOperator);
                }  
                search.addFulltextCondition(ftCondition);
        }
    }
    
    /**
     * Add keyword filters to a Search object. In addition to the base Search-modifying 
     * side-effect, this method also inspects the current list of Fulltext conditions
     * on the Search object to determine if "AND" relation operator should be specified 
     * for new filters.
     * 
     * @param searchSelectionContext
     * @param search
     */
    private static void addKeywordFilters (SearchSelectionContext searchSelectionContext, Search search) {
        if(searchSelectionContext.getKeywordFilterList() != null &&
                !searchSelectionContext.getKeywordFilterList().isEmpty()) {
             TeamsIdentifier scopeId = SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT;
             if (searchSelectionContext.getKeywordFilterScopeId() != null) {
                 scopeId = new TeamsIdentifier(searchSelectionContext.getKeywordFilterScopeId().toString());
             }
            for (String keywordFilter : searchSelectionContext.getKeywordFilterList()) {
                // Blank filters are skipped. Every filter after the first condition in the list is
                // joined with "and".
                if(StringUtils.isNotBlank(keywordFilter)) {
                    SearchFulltextCondition ftCondition = new SearchFulltextCondition(keywordFilter, scopeId);
                    if (!search.getFulltextConditionList().isEmpty()) {
                        ftCondition.setRelationalOperator("and");
                    }
                    search.addFulltextCondition(ftCondition);
                }
            }
        }
    }
    
    public static List<TeamsIdentifier> getAssetIdsByAssetIdsSelectionContext(AssetIdsSelectionContext assetIdsSelectionContext, 
            TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAssetIdsByAssetIdsSelectionContext");
        
        Set<TeamsIdentifier> assetIdsSet = new LinkedHashSet<TeamsIdentifier>();
        
        // First filter out the assets that the current user does not have permission for.
        if (assetIdsSelectionContext.getAssetIds() != null) {
            List<String> permissions = new ArrayList<String>();
            // Only ids the user can view are kept. Deleted assets are included only when the
            // context asks for them.
            permissions.add("text.securityPolicy.permission.AssetViewPermission");
            List<TeamsIdentifier> teamsIdsList = AssetEntityStorageManager
                    .getInstance().filterAssetsWithPermission(assetIdsSelectionContext.getAssetIds(), permissions, 
                               assetIdsSelectionContext.getIncludeDeletedAssets(), null, request.getStorageContext(), session);
            assetIdsSet.addAll(teamsIdsList);
            
            // Exclude the assets to be excluded.
            if ((assetIdsSelectionContext.getExclusionAssetIdList() != null)
                    && (assetIdsSelectionContext.getExclusionAssetIdList().size() > 0)) {
                // The exclusion ids are converted so that they compare equal to the filtered ids.
                assetIdsSet.removeAll(convertAssetIdListToTeamsIdList(assetIdsSelectionContext.getExclusionAssetIdList()));
            }
            
            /**
             * Add the descendants of the selected containers.
             */
            if (assetIdsSelectionContext.getIncludeDescendants() != Descendants.NONE) {
                
                /**
                 * Find out which of the selected ids are containers.
                 */
                List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(
                        new ArrayList<TeamsIdentifier>(assetIdsSet), session, request.getStorageContext());
                                
                // The child type filter applies to the requested ids themselves. The descendants
                // are filtered by the task instead.
                if (ChildType.ASSETS.equals(assetIdsSelectionContext.getChildType())) {
                    assetIdsSet.removeAll(containerIds);
                }
                else if (ChildType.CONTAINERS.equals(assetIdsSelectionContext.getChildType())) {
                    assetIdsSet.retainAll(containerIds);
                }
                
                //If requested assets are folders then retrieve sort order preferences from database.
                List<ContainerChildSortCriteria> containerSortOrder = null;
                // The user's folder sort preference, or name ascending by default, is read only
                // when there are containers to expand.
                if (containerIds != null && !containerIds.isEmpty())
                {
                    containerSortOrder = getContainerSortOrderFromPreferencesWithDefaultOrder(request, session);
                }
                Set<TeamsIdentifier> descendantIds = getDescendents(containerIds, assetIdsSelectionContext.getIncludeDescendants(), assetIdsSelectionContext
                        .getChildType(), !assetIdsSelectionContext.getIncludeDeletedAssets(), containerSortOrder, request, session);

                assetIdsSet.addAll(descendantIds);
            }
            
        }
                
        
        log.trace("<<<getAssetIdsByAssetIdsSelectionContext");
        
        return new ArrayList<TeamsIdentifier>(assetIdsSet);
    }
    
    public static List<TeamsIdentifier> getAssetsIdsByLightboxSelectionContext (
            LightboxSelectionContext selectionContext, Long startIndex, Long count,
            TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        
        int lightBoxLimit = SystemSettingTaskHelper.getIntSystemSetting(
                "LIGHTBOX", 
                "SERVER",
                "LIGHTBOX_ASSET_LIMIT",
                LightboxConstants.DEFAULT_LIGHTBOX_LIMIT);
        
        RetrieveAssetIdsLightboxTask retrieveAssetsFromLightboxTask = null;
        
        // A count of 0 means "up to the configured lightbox limit", not "no ids".
        if(count.longValue() == 0)
        {
            // The lightbox id is parsed as a number from its string form.
            retrieveAssetsFromLightboxTask = new RetrieveAssetIdsLightboxTask(new TeamsNumberIdentifier(Long.valueOf(selectionContext.getLightboxId().asString())),
                    selectionContext.getSortCriteria(), startIndex.intValue(), lightBoxLimit); 
        } else {
            retrieveAssetsFromLightboxTask = new RetrieveAssetIdsLightboxTask(new TeamsNumberIdentifier(Long.valueOf(selectionContext.getLightboxId().asString())),
                    selectionContext.getSortCriteria(), startIndex.intValue(), count.intValue()); 
        }
        List<AssetIdentifier> assetIdentifiers = retrieveAssetsFromLightboxTask.execute(request, session).getResultObject();
        return convertAssetIdListToTeamsIdList(assetIdentifiers);    
    }
    
    
    /**
     * A null input gives null, not an empty list; callers that remove the result must pass a
     * non-null list.
     */
    private static List<TeamsIdentifier> convertAssetIdListToTeamsIdList(List<AssetIdentifier> assetIds)
    {
        List<TeamsIdentifier> teamsIds = null;
        // Convert the asset ids to teams ids
        if (assetIds != null) {
            teamsIds = new ArrayList<TeamsIdentifier>();
            for(AssetIdentifier id: assetIds) {
                teamsIds.add(new TeamsIdentifier(id.asString()));
            }
        }
        return teamsIds;
    }
    
    /**
     * This method is used to retrieve all the descendants of the container ids that are
     * passed in as a parameter 
     * 
     * @param containerIds list of {@link TeamsIdentifier}
     * @param descendants {@link Descendants}  
     * @param childType {@link ChildType}
     * @param ignoreDeletedFolderHierarchy 
     * @param sortOrder container sort order
     * @param request {@link TaskRequest} object
     * @param session {@link SecuritySession} object
     * 
     * @return Set of {@link TeamsIdentifier} containing the descendants list
     * 
     * @throws BaseTeamsException in case of any errors
     */
    private static Set<TeamsIdentifier> getDescendents(List<TeamsIdentifier> containerIds,
            			Descendants descendants, 
            			ChildType childType,
            			boolean ignoreDeletedFolderHierarchy, 
            			List<ContainerChildSortCriteria> sortOrder, 
            			TaskRequest request, 
                        SecuritySession session) throws BaseTeamsException {
        log.debug("Including all the descendants");
        // Ids reached from several containers appear only once, in the order they were first
        // found.
        Set<TeamsIdentifier> descendantIds = new LinkedHashSet<TeamsIdentifier>();
        if (containerIds != null && containerIds.size() > 0) {
            for (TeamsIdentifier containerId: containerIds) {
                Collection<TeamsIdentifier> childIds = null;
                // Only ALL and IMMEDIATE fetch anything; ALL walks the whole reachable tree of
                // each container.
                if (descendants == Descendants.ALL) {
                    // All the ids are now fetched
                    GetAllReachableDescendantsTask getAllDescendantsTask = new GetAllReachableDescendantsTask(containerId, childType);
                    getAllDescendantsTask.setIgnoreDeletedFolderHierarchy(ignoreDeletedFolderHierarchy);
                    getAllDescendantsTask.setSortOrder(sortOrder);
                    childIds = (Collection<TeamsIdentifier>) getAllDescendantsTask.execute(request, session).getResultObject();
                } else if (descendants == Descendants.IMMEDIATE) {
                    // The Start Index is set as 0 because the asset ids
                    // retrieved need not be restricted to a particular page number.
                    
                    GetChildIdsTask task = new GetChildIdsTask(containerId, 0, 0, childType, sortOrder);
                    TaskResult<UoiList> taskResult = task.execute(request, session);
                    childIds = taskResult.getResultObject();
                }
                // Descendants are collected container by container, in the order the container
                // list gives.
                descendantIds.addAll(childIds);
            }
        }        
        return descendantIds;
    }    
    
    /**
     * This method helps us in finding out whether the id that has to be retrieved
     * is related to the other identifiers with prefix /XXXN/ and XXXY/
     * 
     * @param teamsId
     * @param session 
     * @return true if root id, false otherwise
     */
    private static boolean isRootIdentifier(TeamsIdentifier teamsId, SecuritySession session)
    {
       String id = teamsId.asString();
       // An id counts as a root only when it equals the public tree id or the session user's id
       // followed by "N" or "Y", compared without regard to case. For example, a user id "42"
       // matches "42N", "42y" and so on, but not "42" alone.
       if (((NestedTreeUtils.PUBLIC_TREE_ID.asString()+"N").equalsIgnoreCase(id))
               || ((NestedTreeUtils.PUBLIC_TREE_ID.asString()+"Y").equalsIgnoreCase(id))
               || ((session.getUserId().asString()+"N").equalsIgnoreCase(id))
               || ((session.getUserId().asString()+"Y").equalsIgnoreCase(id))
               ) {
           return true;
       }

        return false;
    }
    
    /**
     * This method retrieves the asset ids of the specified asset collection 
     * using the {@link RetrieveExportURLTask}.
     * 
     * @param selectionContext {@link AssetCollectionSelectionContext} object
     * @param startIndex index of the first record
     * @param count number of records that should be returned
     * @param request {@link TaskRequest} object
     * @param session {@link SecuritySession} object
     * @return list of {@link TeamsIdentifier}s
     * @throws BaseTeamsException in case of any errors
     */
    public static List<TeamsIdentifier> getAssetsIdsByAssetCollectionUrlSelectionContext (
            AssetCollectionSelectionContext selectionContext, Long startIndex, Long count,
            TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        // Create and execute the task.
        RetrieveExportURLTask retrieveExpURLTask = new RetrieveExportURLTask(
                selectionContext.getCollectionId(),
                startIndex.intValue(), count.intValue()); 
        TaskResult result = retrieveExpURLTask.execute(request, session);
        // The task result is returned unchanged, without a conversion step.
        List<TeamsIdentifier> assetIdentifiers = (List<TeamsIdentifier>) result.getResultObject();
        return assetIdentifiers;
    }
    
    public static List<TeamsIdentifier> getAssetIdsByRecentAccessSelectionContext (RecentAccessSelectionContext recentAccessSelectionContext, 
            Long startIndex, Long count, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>getAssetIdsByRecentAccessSelectionContext");
        
        List<TeamsIdentifier> assetIds = null;
        
        RetrieveRecentAccessObjectsByTypeTask retrieveRecentAccessObjectsByTypeTask = 
                 new RetrieveRecentAccessObjectsByTypeTask(startIndex.intValue(), count.intValue(), recentAccessSelectionContext.getType()); 
        TaskResult<List<RecentAccessObject>> result = retrieveRecentAccessObjectsByTypeTask.execute(request, session);
        List<RecentAccessObject> recentAccessObjects = result.getResultObject();
        // An empty or missing result gives null rather than an empty list.
        if (recentAccessObjects != null && recentAccessObjects.size() > 0) {
            assetIds = new ArrayList<TeamsIdentifier>();
            for (RecentAccessObject recentAccessObject : recentAccessObjects) {
                assetIds.add(recentAccessObject.getId());
            }
        }
        
        log.trace("<<getAssetIdsByRecentAccessSelectionContext");
        
        return assetIds;
    }

    
    public static List<TeamsIdentifier> getAssetIdsByReviewJobSelectionContext(ReviewJobSelectionContext reviewJobSelectionContext,
                                                                       Long startIndex, 
                                                                       Long count, 
                                                                       TaskRequest request, 
                                                                       SecuritySession session) 
        throws BaseTeamsException {
        log.trace(">>getAssetIdsByReviewJobSelectionContext");

        List<TeamsIdentifier> assetIds = null;

        RetrieveAssetIdListBySelectionContext retrieveAssetIdListByJobIdTask =
            new RetrieveAssetIdListBySelectionContext(reviewJobSelectionContext); 
        TaskResult<List<AssetIdentifier>> result = retrieveAssetIdListByJobIdTask.execute(request, session);
        List<AssetIdentifier> assetIdList = result.getResultObject();
        // An empty or missing result gives null rather than an empty list.
        if (assetIdList != null && assetIdList.size() > 0) {
            assetIds = new ArrayList<TeamsIdentifier>();
            for (AssetIdentifier assetId : assetIdList) {
                assetIds.add(assetId);
            }
        }

        log.trace("<<getAssetIdsByReviewJobSelectionContext");

        return assetIds;
    }

    /**
     * Fills in the sort criteria from user preferences only when the context has none. Folder,
     * category and search contexts treat an empty list as none; lightbox contexts check only for
     * null.
     */
    public static void updateSelectionContextWithDefaultSortOrder(SelectionContext selectionContext, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //Check if this context contains a sort parameter.
        //If sort criteria is null retrieve and set from preferences
        if (selectionContext instanceof FolderSelectionContext)
        {
            FolderSelectionContext fContext =  (FolderSelectionContext) selectionContext;
            if (fContext.getSortCriteria() == null || fContext.getSortCriteria().isEmpty())
            {
                fContext.setSortCriteria(getContainerSortOrderFromPreferencesWithDefaultOrder(request, session));
            }
        }
        else if (selectionContext instanceof CategorySelectionContext)
        {
            // Category contexts go through the search sort preference.
            SearchSelectionContext sContext =  (SearchSelectionContext) selectionContext;
            if (sContext.getSortCriteria() == null || sContext.getSortCriteria().isEmpty())
            {
                sContext.setSortCriteria(getSearchSortOrderFromPreferencesWithDefaultOrder(request, session));
            }
        }
        else if (selectionContext instanceof SearchSelectionContext)
        {
            SearchSelectionContext sContext =  (SearchSelectionContext) selectionContext;
            if (sContext.getSortCriteria() == null || sContext.getSortCriteria().isEmpty())
            {
                sContext.setSortCriteria(getSearchSortOrderFromPreferencesWithDefaultOrder(request, session));
            }
        }
        else if (selectionContext instanceof LightboxSelectionContext)
        {
            LightboxSelectionContext lContext =  (LightboxSelectionContext) selectionContext;
            if (lContext.getSortCriteria() == null)
            {
                lContext.setSortCriteria(getLightboxSortOrderFromPreferencesWithDefaultOrder(request, session));
            }
        }
    }

    /**
     * This method helps us in getting container's sort order pref from database.
     * It returns the default order (ascending by name) if there is no preference set by user. 
     * 
     * @param request
     * @param session
     * @return
     */
    private static List<ContainerChildSortCriteria> getContainerSortOrderFromPreferencesWithDefaultOrder(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        List<ContainerChildSortCriteria> sortCriteria = null;
        
        log.debug("Updating default sort for container selection from preferences");
        
        //Read preferences and set sort order
        List<UserPreferenceData> sortPreferenceData = getGeneralSortOrderPreference(request, session);
        // Only the first preference data entry is read.
        if (sortPreferenceData != null && !sortPreferenceData.isEmpty())
        {
            UserPreferenceData sortData = sortPreferenceData.get(0);
            if (sortData != null && sortData.getValues() != null && !sortData.getValues().isEmpty())
            {
                List<String> viewSortPrefs = sortData.getValues();
                try
                {
                    for (String pref : viewSortPrefs)
                    {
                        //Sort preference fields are separated by '@'; index 2 holds the sort property and index 3 the sort order
                        if (StringUtils.isNotBlank(pref) && pref.indexOf("FolderResultsView") != -1)
                        {
                            sortCriteria = new ArrayList<ContainerChildSortCriteria>();
                            
                            log.trace("Sort order preference value:" + pref);

                            String[] data = pref.split("@");
                            
                            //Validate if right preference is read.
                            if (data.length > 3)
                            {
                                //Get sort field
                                ContainerConstants.ChildSortField sortField = ChildSortField.valueOf(data[2]);
                                if (sortField != null)
                                {
                                    //Get sort order
                                    ChildSortOrder sortOrder = ChildSortOrder.ASCENDING.name().indexOf(data[3].toUpperCase()) != -1 ? ChildSortOrder.ASCENDING : ChildSortOrder.DESCENDING;
                                    
                                    //Create and set
                                    ContainerChildSortCriteria criteria = new ContainerChildSortCriteria();
                                    criteria.setSortOrder(sortOrder);
                                    criteria.setSortParameter(sortField);
                                    sortCriteria.add(criteria);
                                }
                            }
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    log.warn("Invalid sort order preference for folders..");
                    // Any parse failure discards the partly built criteria, so name ascending is
                    // returned.
                    sortCriteria = null;
                }
            }
        }
        
        //If no sort order preference is setup then sort ascending by name
        if (sortCriteria == null || sortCriteria.isEmpty())
        {
            sortCriteria = new ArrayList<ContainerChildSortCriteria>();
            ContainerChildSortCriteria criteria = new ContainerChildSortCriteria();
            criteria.setSortOrder(ChildSortOrder.ASCENDING);
            criteria.setSortParameter(ChildSortField.NAME);
            sortCriteria.add(criteria);
        }
        
        return sortCriteria;
    }
    
    /**
     * This method helps us in getting search's sort order pref from database.
     * It returns null if there is no preference set by user. 
     * 
     * @param request
     * @param session
     * @return
     */
    private static List<SearchSortField> getSearchSortOrderFromPreferencesWithDefaultOrder(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        List<SearchSortField> sortCriteria = null;
        
        log.debug("Updating default sort for search selection from preferences");
        
        //Read preferences and set sort order
        List<UserPreferenceData> sortPreferenceData = getGeneralSortOrderPreference(request, session);
        if (sortPreferenceData != null && !sortPreferenceData.isEmpty())
        {
            UserPreferenceData sortData = sortPreferenceData.get(0);
            if (sortData != null && sortData.getValues() != null && !sortData.getValues().isEmpty())
            {
                List<String> viewSortPrefs = sortData.getValues();
                try
                {
                    for (String pref : viewSortPrefs)
                    {
                        //Sort preference fields are separated by '@'; index 2 holds the sort property and index 3 the sort order
                        if (StringUtils.isNotBlank(pref) && pref.indexOf("SearchView") != -1)
                        {
                            sortCriteria = new ArrayList<SearchSortField>();
                            
                            log.trace("Sort order preference value:" + pref);

                            String[] data = pref.split("@");
                            
                            //Validate if right preference is read.
                            if (data.length > 3 && 
                                StringUtils.isNotBlank(data[2]) && 
                                !(SEARCH_DEF_ORDER.equalsIgnoreCase(data[2])))
                            {
                                // Any order other than "desc" (ignoring case) is treated as "asc".
                                String sortOrder = data[3].equalsIgnoreCase("desc") ?  "desc" : "asc";
                                SearchSortField sortField = new SearchSortField(new TeamsIdentifier(data[2]), sortOrder);
                                sortCriteria.add(sortField);
                            }
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    log.warn("Invalid sort order preference for search...");
                    // A parse failure returns null, so no search sort is set.
                    sortCriteria = null;
                }
            }
        }
        
        // This is null when no SearchView preference exists, so the caller leaves the context
        // unsorted.
        return sortCriteria;
    }
    
    /**
     * This method helps us in getting lightbox's sort order pref from database.
     * It returns the default order (ascending by name) if there is no preference set by user. 
     * 
     * @param request
     * @param session
     * @return
     */
    private static LightboxSortCriteria getLightboxSortOrderFromPreferencesWithDefaultOrder(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        LightboxSortCriteria sortCriteria = null;
        
        log.debug("Updating default sort for lightbox selection from preferences");
        
        //Read preferences and set sort order
        List<UserPreferenceData> sortPreferenceData = getGeneralSortOrderPreference(request, session);
        if (sortPreferenceData != null && !sortPreferenceData.isEmpty())
        {
            UserPreferenceData sortData = sortPreferenceData.get(0);
            if (sortData != null && sortData.getValues() != null && !sortData.getValues().isEmpty())
            {
                List<String> viewSortPrefs = sortData.getValues();
                try
                {
                    for (String pref : viewSortPrefs)
                    {
                        //Sort preference fields are separated by '@'; index 2 holds the sort property and index 3 the sort order
                        if (StringUtils.isNotBlank(pref) && pref.indexOf("LightboxView") != -1)
                        {
                            sortCriteria = new LightboxSortCriteria();
                            
                            log.trace("Sort order preference value:" + pref);

                            String[] data = pref.split("@");
                            
                            //Validate if right preference is read.
                            if (data.length > 3 && StringUtils.isNotBlank(data[2]))
                            {
                                //Get sort order
                                LightboxSortOrder sortOrder = data[3].equalsIgnoreCase("desc") ?  LightboxSortOrder.DESCENDING : LightboxSortOrder.ASCENDING;
                                //Get sort field
                                LightboxSortField sortField = LightboxSortField.valueOf(data[2]);
                                    
                                sortCriteria = new LightboxSortCriteria();
                                sortCriteria.setSortOrder(sortOrder);
                                sortCriteria.setSortParameter(sortField);
                            }
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    log.warn("Invalid sort order preference for search...");
                    // A parse failure sets null, so name ascending is used below.
                    sortCriteria = null;
                }
            }
        }
        
        //If no sort order preference is setup then sort ascending by name
        if (sortCriteria == null)
        {
            sortCriteria = new LightboxSortCriteria();
            sortCriteria.setSortOrder(LightboxSortOrder.ASCENDING);
            sortCriteria.setSortParameter(LightboxSortField.NAME);
        }
        
        return sortCriteria;
    }

    /**
     * Retrieves the general sort criteria preference data of the current user.
     * Returns null if it could not be retrieved.
     * 
     * @param request
     * @param session
     * @return
     */
    private static List<UserPreferenceData> getGeneralSortOrderPreference(TaskRequest request, SecuritySession session) {
        List<UserPreferenceData> userPrefData = null;
        
        // Failures of the preference lookup are logged and swallowed. Callers then see null and
        // use their default sort.
        try
        {
            log.debug("Retrieving user preference data for:" + GENERAL_SORT_PREFERENCE);
            
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(GENERAL_SORT_PREFERENCE);
            
            //Get data
            RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(session.getUserId(), preferenceIdList);
            Map<TeamsIdentifier, List<UserPreferenceData>> result = task.execute(request, session).getResultObject();
            
            // The result map is keyed by preference id, so only the general sort entry is taken.
            userPrefData = result != null ? result.get(GENERAL_SORT_PREFERENCE) : null;
        }
        catch(BaseTeamsException e)
        {
            log.warn("An error occurred while retrieving user preference data for:" + GENERAL_SORT_PREFERENCE);
        }

        return userPrefData;
    }
}
