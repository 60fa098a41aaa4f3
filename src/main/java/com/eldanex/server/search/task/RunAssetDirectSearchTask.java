/*
 * Runs a search through the plugin named by the search and returns the matching asset ids
 * directly. runAssetSearch first decides whether the security filter applies and may add the
 * user's saved search filters to the search. It then asks the plugin for a page of ids between the
 * start and end positions. If the plugin did not create the result, or skipped a security filter
 * that is required, createSearchResult stores the ids again through SQL that adds sorting and the
 * security filter. Otherwise the plugin's ids are returned unchanged.
 */
package com.eldanex.server.search.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RunAssetDirectSearchTask extends TeamsTask<AssetIdentifier[]> {

    private static final Log log = LogFactory.getLog(RunAssetDirectSearchTask.class);

    /**
     * Must be non-null and have conditions, which validateRequestAndParameters checks.
     */
    private Search _search = null;
    /**
     * Passed unchanged both to the plugin and to the storage manager as the hit limit.
     */
    private Integer _maxHits = null;
    /**
     * The constructor always overwrites this default. The value takes effect only for system
     * administrators.
     */
    private boolean _applySecurityFilterForAdmin = true;
    /**
     * Page bounds are passed to the plugin unchanged and are not checked here.
     */
    private int _startPos;
    private int _endPos;

    public RunAssetDirectSearchTask() {
        // The no-argument constructor always throws, so the task must be built with a search.
        throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
    }

    public RunAssetDirectSearchTask(Search search, Integer maxHits, int startPos, int endPos, boolean applySecurityFilterForAdmin) {
        _search = search;
        _maxHits = maxHits;
        _applySecurityFilterForAdmin = applySecurityFilterForAdmin;
        _startPos = startPos;
        _endPos = endPos;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    public TaskResult<AssetIdentifier[]> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();

        // May be null when the plugin found nothing and the result had to be created here.
        AssetIdentifier[] assetIds = runAssetSearch(taskRequest, securitySession, sMgr);

        TaskResult<AssetIdentifier[]> taskResult = new TaskResult<AssetIdentifier[]>();
        taskResult.getResultDetails().setResultObject(assetIds);
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<executeTask()");
        return taskResult;
    }

    private AssetIdentifier[] runAssetSearch(TaskRequest taskRequest, SecuritySession securitySession, SearchResultEntityStorageManager sMgr)
                                            throws BaseTeamsException {
        log.trace(">>runAssetSearch()");

        // The filter is dropped only when the session is a system administrator and the caller
        // chose not to filter for administrators; in every other case it applies.
        boolean applyAssetSecurityFilter = true;
        if (securitySession.isSystemAdministrator()
        && !_applySecurityFilterForAdmin) {
            applyAssetSecurityFilter = false;
        }

        AssetIdentifier[] resultAssetIds = null;
        if(_search.isApplySearchFilterUserPrefs() )
		{
        	// Adds the user's saved filters to _search itself, so the plugin and any later SQL see
        	// the extended search.
        	SearchUtil.addSearchFilters(_search,taskRequest,securitySession);
        }
        SearchPluginUtil pluginHelper = new SearchPluginUtil();

        // The plugin is looked up from the search's plugin id in the request's storage context.
        SearchPluginInterface plugin = pluginHelper
                    .retrievePlugin(_search.getPluginId(), taskRequest.getStorageContext());

        // The plugin receives the security decision, and its result reports whether it created the
        // search result and whether it applied the filter.
        SearchPluginResult searchPluginResult = plugin.runDirectAssetRetrievalSearch(_search, new ServerPluginResources(taskRequest.getStorageContext(), securitySession), _maxHits, _startPos, _endPos, applyAssetSecurityFilter);
        resultAssetIds = searchPluginResult.getAssetIds();

        // When the plugin already created the result, its asset ids are returned as they are,
        // unless the security filter still has to be applied to them.
        if (!searchPluginResult.isSearchResultCreated()) {
            // If the plugin did not create the result, its ids are always stored again here,
            // whatever the filter state.
            resultAssetIds = createSearchResult(searchPluginResult, sMgr, taskRequest, securitySession);
        }
        else {
            // If the plugin did create the result, the ids are reprocessed only when it skipped a
            // filter that applies.
            if (!searchPluginResult.isSecurityFilterApplied() && applyAssetSecurityFilter) {
                resultAssetIds = createSearchResult(searchPluginResult, sMgr, taskRequest, securitySession);
            }
        }
        log.trace("<<runAssetDirectSearch()");
        return resultAssetIds;
    }

    private AssetIdentifier[] createSearchResult(SearchPluginResult searchPluginResult,
                                                    SearchResultEntityStorageManager sMgr,
                                                    TaskRequest taskRequest,
                                                    SecuritySession securitySession)
        throws BaseTeamsException {

        // These are the ids the plugin found, before any sorting or security filtering done here.
        AssetIdentifier[] assetIds = searchPluginResult.getAssetIds();

        AssetIdentifier[] resultAssetIds = null;

        // A new result id is reserved before the ids are checked, so one is taken even when no ids
        // came back.
        TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId(taskRequest.getStorageContext());

        SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
        // Null or empty ids skip both branches, and the method returns null.
        if ( (assetIds != null) && (assetIds.length > 0) )
        {
            if ( log.isDebugEnabled() ) {
                log.debug("number of asset ids returned by external asset index plugin: "
                                + assetIds.length);
            }

            // Sort fields are applied here only for plugins other than the database plugin.
            if ( _search.hasSortFields() && !SearchConstants.DATABASE_SEARCH_PLUGIN_ID.equals(_search.getPluginId()) ) {

                log.debug("caller did provide sort fields");
                // An IN clause over the plugin's ids lets the SQL sort by the search's sort
                // fields.
                searchSql.addCoreAssetIdInClause(assetIds);
                SearchUtil.addSortFieldsToSearchSql(_search, sMgr, searchSql, taskRequest.getStorageContext(), securitySession);

                if (!searchPluginResult.isSecurityFilterApplied()) {
                    // The security filter is added in SQL only when the plugin did not apply it.
                    SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest, sMgr, searchSql, _applySecurityFilterForAdmin);
                }

                // No bind values are used, and the result is named after the search.
                resultAssetIds = sMgr.createDirectSearchResult(
                    _search.getName(),
                    taskRequest.getStorageContext(),
                    new ArrayList(),
                    searchResultId,
                    searchSql,
                    _maxHits,
                    securitySession.getId());

            }
            else {

                log.debug("caller did not provide sort fields");
                // Without sorting, an equals clause on the asset id is built and the ids are
                // passed to the storage manager separately.
                searchSql.addCoreAssetIdEqualsClause();

                if (!searchPluginResult.isSecurityFilterApplied()) {
                    SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest, sMgr, searchSql, _applySecurityFilterForAdmin);
                }

                // Uses the same name, hit limit and session id as the sorted branch, but takes the
                // ids as an argument instead of reading them from an IN clause.
                resultAssetIds = sMgr.createDirectSearchResultForAssetIds(_search.getName(),
                    taskRequest.getStorageContext(),
                    assetIds,
                    searchResultId,
                    searchSql,
                    _maxHits,
                    securitySession.getId());
            }
        }
        else {
            log.debug("number of asset ids returned by external asset index plugin: 0");
        }
        return resultAssetIds;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The check on conditions below reads _search, so it must be non-null first.
        assertParameterNotNull("search", _search);

        // A search without conditions is rejected before any plugin is called.
        assertParameter("search conditions", _search.hasConditions(), "search must have conditions");
    }

}
