/*
 * Runs one search through the plugin picked by its plugin id and returns a single page of hits
 * from the given offset, with hit counts, facets, type counts and group counts. executeTask first
 * reads preferences to decide whether to record search history, then runPagedAssetSearch adds user
 * filters, checks fields, calls the plugin and, if the plugin did not apply asset security,
 * filters the returned page itself. A run-search event is sent only for the first page of ordinary
 * searches, and history logging comes last. The timers and the log entry are shared by both
 * methods and exist only while _logSearch is true.
 */
package com.eldanex.server.search.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.search.Search;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.logging.SearchLogEntryData;
import com.eldanex.server.search.logging.task.LogSearchTask;
import com.eldanex.server.search.plugin.CheckedOutAssetsPlugin;
import com.eldanex.server.search.plugin.SubscribedAssetsPlugin;
import com.eldanex.server.search.util.SearchEventSender;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a given search and returns one page of its hits.
 */
public final class RunPagedAssetSearchTask  extends TeamsTask<SearchPagedResult>
{
	private static final Log log = LogFactory.getLog(RunAssetSearchTask.class);

	private Search _search = null;
	/**
	 * Zero means the first page; any other value stops the run-search event in executeTask. Both
	 * values are passed to the plugin as they are.
	 */
	private Long _offset = null;
    private Long _pageSize = null;
	/**
	 * Only matters for system administrators: with false, they get no asset security filtering;
	 * everyone else is filtered whatever this holds.
	 */
	private boolean _applySecurityFilterForAdmin = true;
	/**
	 * Starts true, and setLogSearch can only clear it, so each logging step tests it before
	 * touching the timers or _logEntryData, which are null otherwise.
	 */
	private boolean _logSearch = true;
	private StopWatch _totalTimer = null;
	private StopWatch _pluginTimer = null;
	private SearchLogEntryData _logEntryData = null;

	/**
	 * No-arg constructor not valid.
	 */
	public RunPagedAssetSearchTask()
	{
		// Throwing here means a usable instance can only come from the four-argument constructor.
		throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
	}

	public RunPagedAssetSearchTask( Search search, Long offset, Long pageSize, boolean applySecurityFilterForAdmin )
	{
		
		_search = search;
		_offset = offset;
		_pageSize = pageSize;
		_applySecurityFilterForAdmin = applySecurityFilterForAdmin;

    }


	// --------------------------------------------------------

	/**
	 * Executes the task.
	 */
	public TaskResult<SearchPagedResult> executeTask( TaskRequest taskRequest, SecuritySession securitySession )
		throws BaseTeamsException
	{
    	log.trace(">>executeTask()");

        SearchPagedResult searchResultSummary = null;

        // Must run before the timers start, because it decides whether _totalTimer and
        // _logEntryData are created at all.
        setLogSearch();
        if( _logSearch )
        {
            _totalTimer = new StopWatch();
            _totalTimer.start();
            _logEntryData = new SearchLogEntryData();
        }

    	SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();
		searchResultSummary = runPagedAssetSearch( taskRequest, securitySession, sMgr );


        // no search event for the checked-out or subscribed searches, nor when someone is paging past the first page
    	if( ( !_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) ) && ( !_search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID) ) &&  (_offset == 0) )
    	{
        	// create search event
        	SearchEventSender eventSender = new SearchEventSender( _search, searchResultSummary );
        	// The event carries both the search and the finished page result, so it can only be
        	// sent after runPagedAssetSearch returns.
        	eventSender.sendRunSearchEvent( securitySession );
        }


        if( _logSearch )
        {
            _totalTimer.stop();
            // The session's user id is turned into a UserIdentifier through its string form.
            _logEntryData.setUserId( new UserIdentifier(securitySession.getUserId().asString()));
            _logEntryData.setSearchDate( new Date() );
            _logEntryData.setDuration( _totalTimer.getTime() );
            _logEntryData.setHitCount( searchResultSummary.getHitCount() );
            _logEntryData.setTotalHitCount( searchResultSummary.getTotalHitCount() );
            try
			{
                LogSearchTask task = new LogSearchTask( _search, _logEntryData );
		        // The catch below takes any Throwable, so a failed history write is only logged
		        // and never fails a search that has already run.
		        task.execute( taskRequest, securitySession );
			}
			catch( Throwable t )
			{
				// if we can't log the search for some reason, just log the error and
				// continue on as a convenience
				log.error("Unable to log search request", t);
			}
        }

		TaskResult<SearchPagedResult> taskResult = new TaskResult<SearchPagedResult>();
		taskResult.getResultDetails().setResultObject(searchResultSummary);
		// Code 0 is set every time; failures from the search reach the caller as exceptions, not
		// as a result code.
		taskResult.getResultDetails().setResultCode( 0 );

    	log.trace("<<executeTask()");
		return( taskResult );

	}

	private SearchPagedResult runPagedAssetSearch(  TaskRequest taskRequest, SecuritySession securitySession,
                                                    SearchResultEntityStorageManager sMgr )
		throws BaseTeamsException
	{
    	log.trace(">>runAssetSearch()");

    	SearchPagedResult searchPagedResult = null;

		// do not need to add security conditions to the search if the user is a sys admin.
		boolean applyAssetSecurityFilter = true;
		// Example: an administrator with the flag false is unfiltered; the same administrator with
		// the flag true, or any non-administrator, is filtered.
		if( securitySession.isSystemAdministrator() && (! _applySecurityFilterForAdmin) )
		{
			applyAssetSecurityFilter = false;
		}


		// add in any filters that applicable to the user
		// can impose and remove asset types, filter into folders, etc.
		if( _search.isApplySearchFilterUserPrefs() )
		{
			// Nothing is returned here, so any filters added reach the plugin only through
			// _search, which is why this runs before the plugin call.
			SearchUtil.addSearchFilters( _search, taskRequest, securitySession );
		}

		SearchPluginUtil pluginHelper = new SearchPluginUtil();
		SearchPluginInterface plugin = pluginHelper.retrievePlugin( _search.getPluginId(), taskRequest.getStorageContext() );


		// check for conditions that reference restricted fields before running the search
		if( applyAssetSecurityFilter )
		{
			// Skipped when the security filter is off, so an unfiltered administrator may use
			// restricted fields.
			SearchUtil.checkForRestrictedFields( _search, taskRequest, securitySession );
		}
				
		boolean haveInvalidConditions = false;
		// Only searches that have an id are checked, and never those of the checked-out or
		// subscribed plugins; the search still runs, and the flag is only copied into the result.
		if( _search.getId() != null)
		  {
		    if( ( !_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) ) && ( !_search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID) ) )
			  {
			    haveInvalidConditions = SearchUtil.checkForNonSearchableFields( _search, taskRequest, securitySession, false );
			  }
			}

        if( _logSearch )
        {
            // This timer covers only the plugin call, so the plugin duration is one part of the
            // total duration.
            _pluginTimer = new StopWatch();
            _pluginTimer.start();
        }

		// run the actual plugin search
		// pass applyAssetSecurityFilter so that the plugin knows whether it should add security
		// info to the query.
		SearchPluginResult searchPluginResult = plugin.runPagedAssetSearch( _search,
                                                                            new ServerPluginResources( taskRequest.getStorageContext(), securitySession ),
                                                                            _offset,
                                                                            _pageSize,
                                                                            applyAssetSecurityFilter
                                                                            );

        if( _logSearch )
        {
            _pluginTimer.stop();
            _logEntryData.setPluginDuration( _pluginTimer.getTime() );
            // The raw count is the plugin's own hit count, else the number of ids it returned,
            // else -1; for example, a null count with 25 ids logs 25. It is recorded before any
            // security filtering below.
            if( searchPluginResult.getHitCount() != null )
            {
                _logEntryData.setRawHitCount( searchPluginResult.getHitCount() );
            }
            else if( searchPluginResult.getAssetIds() != null )
            {
                _logEntryData.setRawHitCount( searchPluginResult.getAssetIds().length );
            }
            else
            {
                _logEntryData.setRawHitCount( -1L );
            }
            if( searchPluginResult.isSecurityFilterApplied() )
            {
                _logEntryData.setIsFilteredInPlugin( true );
            }
            else
            {
                _logEntryData.setIsFilteredInPlugin( false );
            }
            // The same test that turned applyAssetSecurityFilter off, so the entry is marked
            // unfiltered exactly when no asset security applied.
            if( securitySession.isSystemAdministrator() && (! _applySecurityFilterForAdmin) )
            {
                _logEntryData.setIsUnfiltered( true );
            }
            else
            {
                _logEntryData.setIsUnfiltered( false );
            }
        }

		// the plugin did not filter for the user's asset security, so drop the assets the user may
		// not see from the plugin's page, keeping its order
		if( applyAssetSecurityFilter && ! searchPluginResult.isSecurityFilterApplied()
				&& searchPluginResult.getAssetIds() != null && searchPluginResult.getAssetIds().length > 0 )
		{
			// The SQL matches on the core asset id and carries the user's security conditions, and
			// the storage manager runs it against this page's ids only. The result replaces the
			// plugin's id array; the hit counts copied below still come from the plugin and are
			// not recomputed.
			SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
			searchSql.addCoreAssetIdEqualsClause();
			SearchUtil.addSecurityFilterToSearchSql( securitySession, taskRequest, sMgr, searchSql, _applySecurityFilterForAdmin );
			searchPluginResult.setAssetIds( sMgr.createDirectSearchResultForAssetIds( _search.getName(), taskRequest.getStorageContext(),
					searchPluginResult.getAssetIds(), null, searchSql, 0, securitySession.getId() ) );
		}



		// convert the plugin results into the paged result the task returns
		searchPagedResult = new SearchPagedResult();
        // A null count from the plugin is not copied, so the result keeps whatever value it starts
        // with.
        if( searchPluginResult.getHitCount() != null )
        	searchPagedResult.setHitCount( searchPluginResult.getHitCount() );
        if( searchPluginResult.getTotalHitCount() != null )
        	searchPagedResult.setTotalHitCount(searchPluginResult.getTotalHitCount());

		//set the facet field response list
		searchPagedResult.setFacetFieldResponseList(searchPluginResult.getFacetFieldResponseList());
				
		//set the search types response
		searchPagedResult.setSearchTypeCounts(searchPluginResult.getSearchTypeCounts());
		
		// The offset is returned as it was requested, whatever the page holds.
		searchPagedResult.setOffset(_offset);
		
		searchPagedResult.setAssetGroupCount(searchPluginResult.getGroupCountMap());
		// if the plugin did not return any assets, create an empty list to be nice
		List<AssetIdentifier> searchPagedAssetIdList = null;
		if( searchPluginResult.getAssetIds() == null )
		{
			searchPagedAssetIdList = new ArrayList<AssetIdentifier>();
		}
		else
		{
			// Copied into an ArrayList, so the list can change in size, unlike the fixed-size list
			// Arrays.asList gives.
			searchPagedAssetIdList = new ArrayList<AssetIdentifier>( Arrays.asList( searchPluginResult.getAssetIds() ) );
		}
		searchPagedResult.setAssetIdList(searchPagedAssetIdList);

		searchPagedResult.setContainsInvalidConditions( haveInvalidConditions );

    	log.trace("<<runAssetSearch()");
		return( searchPagedResult );
	}



	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
		throws BaseTeamsException
	{
		assertParameterNotNull( "search", _search );
		assertParameterNotNull( "offset", _offset );
		assertParameterNotNull( "pageSize", _pageSize );
		// All three values are used without null checks in executeTask and runPagedAssetSearch,
		// for example _offset is unboxed in the event test.
		assertParameter( "search conditions", SearchUtil.checkForSearchConditions(_search), "search must have conditions" );
	}


    private void setLogSearch()
    {
        // The checked-out and subscribed plugin searches are never logged. For other searches,
        // SEARCH_HISTORY_LOGGING_ENABLED must be "Y" in any case, or logging is off, and a missing
        // entry also turns it off.
        if( ( !_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) ) && ( !_search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID) ) )
        {
            try
            {
                // get the preference that determines whether or not search logging is enabled
                TPrefJApi pref = new TPrefJApi();
                String loggingEnabled = pref.TPrefGetString("SEARCH", "SERVER",
                                                            "SEARCH_HISTORY_LOGGING_ENABLED");
                if( "Y".equalsIgnoreCase( loggingEnabled ) )
                {
                    // check whether the search is internal or not
                    boolean isInternal = _search.getIsInternal();
                    // Internal searches need SEARCH_HISTORY_LOG_INTERNAL_SEARCHES to be "Y", and a
                    // missing entry turns logging off. External searches stop only on a value
                    // other than "Y"; a missing entry leaves them logged.
                    if( isInternal )
                    {
                        // this is an internal search, check whether internal searches should be logged
                        try
                        {
                            String logInternal = pref.TPrefGetString( "SEARCH", "SERVER",
                                                                      "SEARCH_HISTORY_LOG_INTERNAL_SEARCHES" );
                            if( "Y".equalsIgnoreCase( logInternal ) )
                            {
                                // we'll be logging this search
                            }
                            else
                            {
                                _logSearch = false;
                            }
                        }
                        catch( PreferenceException e )
                        {
                            log.debug("setLogSearch >> SEARCH_HISTORY_LOG_INTERNAL_SEARCHES Tresource entry not found, internal searches not logged");
                            _logSearch = false;
                        }
                    }
                    else
                    {
                        // this is an external search, check whether external searches should be logged
                        try
                        {
                            String logExternal = pref.TPrefGetString( "SEARCH", "SERVER",
                                                                      "SEARCH_HISTORY_LOG_EXTERNAL_SEARCHES" );
                            if( "Y".equalsIgnoreCase( logExternal ) )
                            {
                                // we'll be logging this search
                            }
                            else
                            {
                                _logSearch = false;
                            }
                        }
                        catch( PreferenceException e )
                        {
                            log.debug("setLogSearch >> SEARCH_HISTORY_LOG_EXTERNAL_SEARCHES Tresource entry not found, external searches will be logged");
                        }
                    }
                }
                else
                {
                    _logSearch = false;
                }
            }
            catch( PreferenceException e )
            {
                log.debug("setLogSearch >> SEARCH_HISTORY_LOGGING_ENABLED Tresource entry not found, logging disabled");
                _logSearch = false;
            }
        }
        else
        {
            _logSearch = false;
        }
    }

}
