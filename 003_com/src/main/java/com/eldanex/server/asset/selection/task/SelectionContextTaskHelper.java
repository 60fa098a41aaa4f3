/*
 * Static helpers that turn each kind of selection context into asset identifiers, each from its
 * own source. Folders use container tree tasks, categories a Solr vocabulary search, and searches
 * a saved, configured or ad hoc search. Explicit ids go through a view-permission filter,
 * lightboxes through a retrieval task capped at a preference limit, and collections through the
 * export URL task. The search and explicit-id paths share one pattern. They gather ids into a
 * HashSet, which drops duplicates, remove exclusions, then, unless descendants are NONE, sort out
 * which ids are containers and add the children found by getDescendents.
 */
package com.eldanex.server.asset.selection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetCollectionSelectionContext;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.CategorySelectionContext;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.LightboxSelectionContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.search.util.SearchServiceUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.task.GetAllDescendantsTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.export.task.RetrieveExportURLTask;
import com.eldanex.server.lightbox.task.RetrieveAssetIdsLightboxTask;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectionContextTaskHelper {

    private static final Log log = LogFactory.getLog(SelectionContextTask.class);

    /**
     * Read once when the class loads, from the LIGHTBOX/SERVER preference LIGHTBOX_ASSET_LIMIT,
     * with the lightbox default as fallback; later preference changes are not seen until the class
     * is loaded again.
     */
    private static final int LIGHTBOX_LIMIT = Preferences.getIntPreference("LIGHTBOX", "SERVER",
            "LIGHTBOX_ASSET_LIMIT", LightboxConstants.DEFAULT_LIGHTBOX_LIMIT);

    /**
     * ALL returns every descendant of the given child type, and IMMEDIATE returns the direct
     * children in the context's sort order. For any other setting, such as NONE, the method
     * returns null rather than an empty list.
     */
    public static List<TeamsIdentifier> getAssetIdsByFolderSelectionContext(FolderSelectionContext folderSelectionContext,
                                         TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>getAssetIdsByFolderSelectionContext");

        List<TeamsIdentifier> assetIds = null;
        log.debug("Folder Id: " + folderSelectionContext.getFolderId().asString());
        TeamsIdentifier folderId = folderSelectionContext.getFolderId();
        // Only the public tree root and the current user's own root are wrapped in RootIdentifier;
        // any other id, including another user's root, goes to the tasks unchanged.
        if (isRootIdentifier(folderId,session))
        {
            folderId =  new  RootIdentifier(folderId);
        }
        if(folderSelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.ALL)
        {
            GetAllDescendantsTask getAllDescendantsTask =  new GetAllDescendantsTask(folderId,
                    folderSelectionContext.getChildType());
            // The raw List cast means the task's result elements are used as TeamsIdentifier with
            // no check on their type.
            assetIds = (List) getAllDescendantsTask.execute(request, session).getResultObject();
        }
        else if(folderSelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.IMMEDIATE)
        {
            GetChildIdsTask task = new GetChildIdsTask(folderId,0,0,
                    folderSelectionContext.getChildType(),
                    folderSelectionContext.getSortCriteria());
            TaskResult<NestedTreeUtils.UoiList> taskResult = task.execute(request, session);
            // UoiList is assigned straight to a List<TeamsIdentifier>, so the child ids keep the
            // order GetChildIdsTask returned them in.
            assetIds = taskResult.getResultObject();
        }

        log.trace("<<<getAssetIdsByFolderSelectionContext");
        return assetIds;
    }


    /**
     * NONE returns an empty list before any search runs. IMMEDIATE matches assets under the
     * category id itself, and ALL also sets shouldMatchNarrowerThan on the same vocabulary
     * condition.
     */
    public static List<TeamsIdentifier> getAssetIdsByCategorySelectionContext(CategorySelectionContext categorySelectionContext,
                                         TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>getAssetIdsByCategorySelectionContext");

        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
        if(categorySelectionContext.getIncludeDescendants() == SelectionConstants.Descendants.NONE) {
            return assetIds;
        }

        log.debug("Category Id: " + categorySelectionContext.getCategoryId());

        List<SearchCondition> searchConditions = new ArrayList<SearchCondition>();

        // The category id is wrapped as a Long inside a number identifier, which is what
        // SearchVocabularyCondition takes here.
        SearchVocabularyCondition vocabCondition = new SearchVocabularyCondition(
                new TeamsNumberIdentifier(new Long(categorySelectionContext.getCategoryId())));

        if( SelectionConstants.Descendants.ALL == categorySelectionContext.getIncludeDescendants()) {
            vocabCondition.setShouldMatchNarrowerThan(true);
        }
        searchConditions.add(vocabCondition);

        Search search = new Search();
        search.setIsInternal(true);
        search.setConditionList(searchConditions);
        search.setApplySearchFilterUserPrefs(categorySelectionContext.isApplySearchFilterUserPrefs());
        search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
        search.setSortFieldList(categorySelectionContext.getSortCriteria());

        // Runs through AssetSearchServices directly rather than through a task. The search is
        // marked internal, uses the Solr plugin and the context's sort fields, and honours the
        // context's choice about user search-filter preferences.
        SearchPagedResult result = AssetSearchServices.getInstance().runPagedAssetSearch(search, 0L, 0L, session);

        // Ids are added only when the hit count is positive, so a search with no hits returns the
        // empty list made above.
        if(result.getHitCount() > 0)
        {
            assetIds.addAll(result.getAssetIdList());

        }

        log.trace("<<<getAssetIdsByCategorySelectionContext");
        return assetIds;
    }



    /**
     * The Search comes from one of three sources: a saved search id comes first, then a search
     * configuration id, then a new Search using the context's plugin id or the Solr default. A
     * saved search is used as stored. Only facet restrictions and the user filter preference are
     * applied to it, not sort, keyword, folder filter, operator or conditions.
     */
    public static List<TeamsIdentifier> getAssetIdsBySearchSelectionContext(SearchSelectionContext searchSelectionContext,
                                         TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>getAssetIdsBySearchSelectionContext");

        Search search = null;

        TeamsNumberIdentifier savedSearchId = searchSelectionContext.getSavedSearchId();
        if(savedSearchId != null) {
            log.debug("Saved Search Id: " + savedSearchId.asString());
            RetrieveSavedSearchTask retrieveSavedSearchTask = new RetrieveSavedSearchTask(savedSearchId);
            TaskResult<Search> result = retrieveSavedSearchTask.execute(request, session);
            search = result.getResultObject();
        }
        else {
            TeamsNumberIdentifier searchConfigId = searchSelectionContext.getSearchConfigId();

            if (searchConfigId != null) {
                log.debug("Search Configuration Id: " + searchConfigId.asString());
                RetrieveSearchConfigurationTask retrieveSearchConfigurationTask = new RetrieveSearchConfigurationTask(searchConfigId);
                SearchConfiguration searchConfiguration = (SearchConfiguration) retrieveSearchConfigurationTask.execute(request, session).getResultObject();
                search = searchConfiguration.getSearch();

                // When both ids are given, the configuration's own plugin is kept and the plugin
                // id is only logged as ignored.
                if (searchSelectionContext.getSearchPluginId() != null && !searchSelectionContext.getSearchPluginId().isEmpty()) {
                    log.warn("Both search_config_id and search_plugin_id parameters were specified. The search_plugin_id parameter will be ignored.");
                }
            } else {
                search = new Search();
                log.debug("Search plugin id: " + searchSelectionContext.getSearchPluginId());
                if (searchSelectionContext.getSearchPluginId() != null && !searchSelectionContext.getSearchPluginId().isEmpty()) {
                    search.setPluginId(new TeamsIdentifier(searchSelectionContext.getSearchPluginId()));
                } else {
                    search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
                    log.debug("Search plugin id is null. Setting solr search plugin id in search");
                }
            }


            search.setIsInternal(true);

            //Set the sort fields of the search with the selection context sort fields.
            search.setSortFieldList(searchSelectionContext.getSortCriteria());

            // Keyword, folder filter and default operator are applied only when the plugin is not
            // the database plugin. Example: a keyword with no scope id gets
            // FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT as its scope.
            if (!SearchConstants.DATABASE_SEARCH_PLUGIN_ID.equalsId(search.getPluginId())) {
                if (searchSelectionContext.getKeywordQuery() != null && searchSelectionContext.getKeywordQuery().length() > 0){
                    TeamsIdentifier scopeId = SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT;
                    if (searchSelectionContext.getKeywordScopeId() != null) {
                        // The context's scope id is turned into a TeamsIdentifier through its
                        // string form.
                        scopeId = new TeamsIdentifier(searchSelectionContext.getKeywordScopeId().toString());
                    }
                    SearchFulltextCondition ftCondition = new SearchFulltextCondition(searchSelectionContext.getKeywordQuery(), scopeId);
                    search.addFulltextCondition(ftCondition);
                }

                if (searchSelectionContext.getFolderFilterId() != null) {
                    String folderFilterType = searchSelectionContext.getFolderFilterType();
                    if (folderFilterType == null) {
                        log.debug("The folder filter type is not specified in the context. Setting it as 'all'.");
                        folderFilterType = "all";
                    }
                    // The folder filter id is trimmed before SearchServiceUtil resolves it to a
                    // container identifier.
                    AssetIdentifier folderFilterId = SearchServiceUtil.getContainerFilterIdentifier(session,
                            searchSelectionContext.getFolderFilterId().trim());
                    SearchContainerFilter containerFilter = new SearchContainerFilter(folderFilterId, folderFilterType);
                    search.setContainerFilter(containerFilter);
                }

                search.setDefaultOperator(searchSelectionContext.getDefaultOperator());
            }

            // Set only when the context has a list, so a configured search keeps its own
            // conditions when the context gives none.
            if (searchSelectionContext.getSearchConditionList() != null) {
                search.setConditionList(searchSelectionContext.getSearchConditionList());
            }
        }

        // Facet restrictions apply to searches from all three sources, saved ones included, but
        // never when the database plugin is used.
        if (searchSelectionContext.getFacetRestrictionList() != null && !SearchConstants.DATABASE_SEARCH_PLUGIN_ID.equalsId(search.getPluginId()))
        {
            search.setFacetFieldRestrictionList(searchSelectionContext.getFacetRestrictionList());
        }


        //Apply  the user filters.
        search.setApplySearchFilterUserPrefs(searchSelectionContext.isApplySearchFilterUserPrefs());

        RunPagedAssetSearchTask runPagedAssetSearchTask = new RunPagedAssetSearchTask(search, 0L, 0L, false);

        SearchPagedResult searchPagedResult = (SearchPagedResult) runPagedAssetSearchTask.execute(request, session).getResultObject();

        List<AssetIdentifier> assetIdentifiers = searchPagedResult.getAssetIdList();

        // An empty or null hit list returns a new empty list at once, skipping the exclusion and
        // descendant steps.
        if (assetIdentifiers == null || assetIdentifiers.size() == 0) {
            return  new ArrayList<TeamsIdentifier>();
        }

        List<TeamsIdentifier> assetIds = convertAssetIdListToTeamsIdList(assetIdentifiers);

        // The set removes duplicate ids, and the returned list follows the set's iteration order,
        // not the search's sort order.
        Set<TeamsIdentifier> assetIdsSet = new HashSet<TeamsIdentifier>();
        assetIdsSet.addAll(assetIds);

        //If exclude asset ids were specified, we will remove them from the filtered list of asset ids
        if(searchSelectionContext.getExclusionAssetIdList() != null && searchSelectionContext.getExclusionAssetIdList().size() > 0) {
            assetIdsSet.removeAll(convertAssetIdListToTeamsIdList(searchSelectionContext.getExclusionAssetIdList()));
        }

        // Containers among the hits are found through filterContainerIds. With child type ASSETS
        // the containers themselves are removed, with CONTAINERS only they are kept, and with any
        // other type both remain. Example: for hits {A1, C1} where C1 is a container, ASSETS
        // leaves {A1} and CONTAINERS leaves {C1}. The children returned for C1 are added
        // afterwards. Because this happens after exclusion, an excluded id can come back as a
        // descendant.
        if(searchSelectionContext.getIncludeDescendants() != SelectionConstants.Descendants.NONE)
        {
            List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(
                    new ArrayList<TeamsIdentifier>(assetIdsSet), session, request.getStorageContext());

            if(ContainerConstants.ChildType.ASSETS.equals(searchSelectionContext.getChildType()))
            {
                assetIdsSet.removeAll(containerIds);
            }
            else if (ContainerConstants.ChildType.CONTAINERS.equals(searchSelectionContext.getChildType()))
            {
                assetIdsSet.retainAll(containerIds);
            }

            Set<TeamsIdentifier> descendantIds = getDescendents(containerIds, searchSelectionContext.getIncludeDescendants(),
                    searchSelectionContext.getChildType(), request, session);

            assetIdsSet.addAll(descendantIds);
        }

        log.trace("<<<getAssetIdsBySearchSelectionContext");

        return new ArrayList<TeamsIdentifier>(assetIdsSet);
    }


    /**
     * A null id list gives an empty list. Otherwise the ids are kept only if they pass the
     * view-permission filter, and then the same exclusion and descendant steps as the search path
     * are applied.
     */
    public static List<TeamsIdentifier> getAssetIdsByAssetIdsSelectionContext(AssetIdsSelectionContext assetIdsSelectionContext,
                                                                          TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>getAssetIdsByAssetIdsSelectionContext");

        Set<TeamsIdentifier> assetIdsSet = new HashSet<TeamsIdentifier>();
        if(assetIdsSelectionContext.getAssetIds() != null)
        {
            List<String> permissions = new ArrayList<String>();
            permissions.add("text.securityPolicy.permission.AssetViewPermission");

            // The third argument is true, so this filter includes deleted assets; deleted-asset
            // filtering is left to the caller.
            List<TeamsIdentifier> teamsIdsList = AssetEntityStorageManager.getInstance().
                    filterAssetsWithPermission(assetIdsSelectionContext.getAssetIds(), permissions, true,
                            request.getStorageContext(), session);

            assetIdsSet.addAll(teamsIdsList);

            //If exclude asset ids were specified, we will remove them from the filtered list of asset ids
            if(assetIdsSelectionContext.getExclusionAssetIdList() != null && assetIdsSelectionContext.getExclusionAssetIdList().size() > 0) {
                assetIdsSet.removeAll(convertAssetIdListToTeamsIdList(assetIdsSelectionContext.getExclusionAssetIdList()));
            }


            if(assetIdsSelectionContext.getIncludeDescendants() != SelectionConstants.Descendants.NONE)
            {
                List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(
                        new ArrayList<TeamsIdentifier>(assetIdsSet), session, request.getStorageContext());

                if(ContainerConstants.ChildType.ASSETS.equals(assetIdsSelectionContext.getChildType()))
                {
                    assetIdsSet.removeAll(containerIds);
                }
                else if (ContainerConstants.ChildType.CONTAINERS.equals(assetIdsSelectionContext.getChildType()))
                {
                    assetIdsSet.retainAll(containerIds);
                }

                Set<TeamsIdentifier> descendantIds = getDescendents(containerIds, assetIdsSelectionContext.getIncludeDescendants(),
                        assetIdsSelectionContext.getChildType(), request, session);

                assetIdsSet.addAll(descendantIds);
            }
        }

        log.trace("<<<getAssetIdsByAssetIdsSelectionContext");
        return new ArrayList<TeamsIdentifier>(assetIdsSet);
    }

    /**
     * The lightbox id is parsed from its string form with Long.valueOf, so a non-numeric id throws
     * NumberFormatException. At most LIGHTBOX_LIMIT ids are fetched, starting at offset 0, in the
     * context's sort order.
     */
    public static List<TeamsIdentifier> getAssetsIdsByLightboxSelectionContext(LightboxSelectionContext selectionContext,
                                                                               TaskRequest request, SecuritySession session) throws BaseTeamsException {

        RetrieveAssetIdsLightboxTask retrieveAssetsFromLightboxTask =
                new RetrieveAssetIdsLightboxTask(new TeamsNumberIdentifier(Long.valueOf(selectionContext.getLightboxId().asString())),
                selectionContext.getSortCriteria(), 0, LIGHTBOX_LIMIT);

        List<AssetIdentifier> assetIdentifiers =
                (List) retrieveAssetsFromLightboxTask.execute(request, session).getResultObject();

        return convertAssetIdListToTeamsIdList(assetIdentifiers);

    }

    /**
     * Null in gives null out; each element is rebuilt as a TeamsIdentifier from its string form,
     * in the same order.
     */
    private static List<TeamsIdentifier> convertAssetIdListToTeamsIdList(List<AssetIdentifier> assetIds) {
        List<TeamsIdentifier> teamsIds = null;
        if (assetIds != null) {
            teamsIds = new ArrayList<TeamsIdentifier>();
            for(AssetIdentifier id : assetIds) {
                teamsIds.add(new TeamsIdentifier(id.asString()));
            }
        }
        return teamsIds;
    }

    /**
     * Gathers the children of every container into one set, so a child found under two containers
     * appears once. A null or empty container list gives an empty set. IMMEDIATE passes no sort
     * criteria, unlike the folder path.
     */
    private static Set<TeamsIdentifier> getDescendents(List<TeamsIdentifier> containerIds , SelectionConstants.Descendants descendants,
                                                       ContainerConstants.ChildType childType, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug("Including all the descendants");
        Set<TeamsIdentifier> descendantIds = new HashSet<TeamsIdentifier>();
        if(containerIds!=null && containerIds.size()>0)
        {
            for(TeamsIdentifier containerId:containerIds)
            {
                List<TeamsIdentifier> childIds = null;
                if(descendants == SelectionConstants.Descendants.ALL)
                {
                    GetAllDescendantsTask getAllDescendantsTask =  new GetAllDescendantsTask(containerId, childType);
                    childIds = (List) getAllDescendantsTask.execute(request, session).getResultObject();
                }
                else if(descendants == SelectionConstants.Descendants.IMMEDIATE)
                {
                    GetChildIdsTask task = new GetChildIdsTask(containerId,0,0,
                            childType, null);
                    TaskResult<NestedTreeUtils.UoiList> taskResult = task.execute(request, session);
                    childIds = taskResult.getResultObject();
                }
                descendantIds.addAll(childIds);
            }
        }
        return descendantIds;
    }

    /**
     * Returns true if the Id is a valid root aka system container Identifier
     * @param teamsId			unique teams ID
     * @param securitySession 	security session with user information
     * @return <code>true</code>if it is a public tree or user tree root id, <code>false</code> otherwise
     */
    private static boolean isRootIdentifier(TeamsIdentifier teamsId,SecuritySession securitySession)
    {
        String id = teamsId.asString();

        // The root id is the public tree id or the current user's id, followed by "N" or "Y",
        // compared ignoring case. Example: with user id 42, both "42y" and "42N" count as roots,
        // but "42" does not.
        if ( (NestedTreeUtils.PUBLIC_TREE_ID.asString()+"N").equalsIgnoreCase(id) ||
                (NestedTreeUtils.PUBLIC_TREE_ID.asString()+"Y").equalsIgnoreCase(id) ||
                (securitySession.getUserId().asString()+"N").equalsIgnoreCase(id) ||
                (securitySession.getUserId().asString()+"Y").equalsIgnoreCase(id) )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the export task's result object cast to a list of identifiers, with no permission
     * check or exclusion here; those are left to SelectionContextTask.
     */
    public static List<TeamsIdentifier> getAssetsIdsByAssetCollectionUrlSelectionContext(AssetCollectionSelectionContext selectionContext,
                                                                                         TaskRequest request, SecuritySession session) throws BaseTeamsException {

        RetrieveExportURLTask retrieveExpURLTask = new RetrieveExportURLTask(selectionContext.getCollectionId());
        TaskResult result = retrieveExpURLTask.execute(request, session);
        List<TeamsIdentifier> assetIdentifiers = (List<TeamsIdentifier>) result.getResultObject();
        return assetIdentifiers;
    }

}
