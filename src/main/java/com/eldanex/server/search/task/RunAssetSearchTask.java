package com.eldanex.server.search.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchResultSummary;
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
import java.util.Date;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a basic asset search using the provided search criteria and appropriate
 * search plugin.
 * <p>
 * A summary of the search results is returned.
 * </p>
 */
public final class RunAssetSearchTask extends TeamsTask<SearchResultSummary>
{
	private static final Log log = LogFactory.getLog(RunAssetSearchTask.class);

	private Search _search = null;

	private Integer _maxHits = null;

	private boolean _applySecurityFilterForAdmin = true;

	private boolean _logSearch = true;

	private StopWatch _totalTimer = null;

	private StopWatch _pluginTimer = null;

	private SearchLogEntryData _logEntryData = null;



	/**
	 * Empty constructor; not supported, always throws.
	 */
	public RunAssetSearchTask()
	{
		throw new IllegalArgumentException(
		        "the empty constructor is not valid for this class.  use alternative constructor.");
	}



	/**
	 * Constructs the object.
	 * 
	 * @param search
	 *            search criteria to be used to populate search result(s).
	 *            Prerequisite: search must be valid for the plugin.
	 * @param maxHits
	 *            maximum number of hits for search results. If null, the
	 *            DEFAULT_MAX_HITS preference is used.
	 * @param applySecurityFilterForAdmin
	 *            whether or not to apply security filter (restricted access to
	 *            assets depending on security, workflow, etc.) if the caller is
	 *            a System Administrator (normally, System Administrators have
	 *            access to all assets - if this flag is set, the security
	 *            filter is applied regardless of the caller's role).
	 */
	public RunAssetSearchTask(Search search, Integer maxHits,
	        boolean applySecurityFilterForAdmin)
	{
		_search = search;
		_maxHits = maxHits;
		_applySecurityFilterForAdmin = applySecurityFilterForAdmin;
	}



	@Override
	public TaskResult<SearchResultSummary> executeTask(
	        TaskRequest taskRequest, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		SearchResultSummary searchResultSummary = null;

		// This must run before anything else reads _logSearch, because the timers and
		// _logEntryData are created only when it is true. Every later logging block dereferences
		// them without a null check.
		setLogSearch();

		if (_logSearch)
		{
			// The total timer starts before maxHits resolution and the plugin search, so the
			// logged duration covers the whole task.
			_totalTimer = new StopWatch();
			_totalTimer.start();
			_logEntryData = new SearchLogEntryData();
		}

		if (_maxHits == null)
		{
			// A null maxHits falls back to the DEFAULT_MAX_HITS preference, and 1000 is used when
			// that preference is absent. The value is resolved once per run and stored back into
			// the field, so the plugin, the result creation and the log entry all see the same
			// limit.
			_maxHits = Preferences.getIntPreference("SEARCH", "SERVER", "DEFAULT_MAX_HITS", 1000);

			// A preference explicitly set to 0 is rejected here rather than being passed to the
			// plugin as a zero-hit limit. A caller-supplied 0 skips this check because it is not
			// null.
			if (_maxHits == 0)
			{
				throw new IllegalArgumentException(
				        "maxHits must be specified, may not be null");
			}
		}

		SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();

		// run the asset search and apply appropriate security
		searchResultSummary = runAssetSearch(taskRequest, securitySession, sMgr);

		// trigger client events in some cases - NOT triggering when logging checked out or subscribed assets
		if (!(_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) || _search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID)))
		{
			SearchEventSender eventSender = new SearchEventSender(_search, searchResultSummary);
			eventSender.sendRunSearchEvent(securitySession);
		}

		// log the search event
		if (_logSearch)
		{
			// The timer is stopped after the client event is sent, so event sending time is
			// included in the logged duration.
			_totalTimer.stop();

			_logEntryData.setMaxHits(_maxHits.intValue());
			_logEntryData.setUserId(new UserIdentifier(securitySession.getUserId().asString()));
			_logEntryData.setSearchDate(new Date());
			_logEntryData.setDuration(_totalTimer.getTime());
			_logEntryData.setHitCount(searchResultSummary.getHitCount());
			_logEntryData.setTotalHitCount(searchResultSummary.getTotalHitCount());

			// A failure to write the search history is logged and swallowed, so the search result
			// is still returned to the caller.
			try
			{
				LogSearchTask task = new LogSearchTask(_search, _logEntryData);
				task.execute(taskRequest, securitySession);
			}
			catch (Throwable t)
			{
				log.error("Unable to log search request", t);
			}
		}

		// set up the result of the task and return it
		TaskResult<SearchResultSummary> taskResult = new TaskResult<SearchResultSummary>();
		taskResult.getResultDetails().setResultObject(searchResultSummary);
		taskResult.getResultDetails().setResultCode(0);

		log.trace("<<executeTask()");
		return taskResult;
	}



	/**
	 * Runs asset search and security.
	 * 
	 * @return summary of basic search results
	 */
	private SearchResultSummary runAssetSearch(TaskRequest taskRequest,
	        SecuritySession securitySession,
	        SearchResultEntityStorageManager sMgr) throws BaseTeamsException
	{
		log.trace(">>runAssetSearch()");

		SearchResultSummary searchResultSummary = null;
		boolean applyAssetSecurityFilter = true;

		// A System Administrator bypasses the asset security filter only when the caller
		// explicitly asked not to filter admins. Every other caller is always filtered.
		if (securitySession.isSystemAdministrator()
		        && !_applySecurityFilterForAdmin)
		{
			applyAssetSecurityFilter = false;
		}

		// add the user's search filter preferences, if requested by the search
		if (_search.isApplySearchFilterUserPrefs())
		{
			// Filters from user preferences are added to _search before the restricted-field
			// checks and the plugin run, so those steps see the augmented criteria.
			SearchUtil.addSearchFilters(_search, taskRequest, securitySession);
		}

		// retrieve the plugin being used
		SearchPluginUtil pluginHelper = new SearchPluginUtil();
		SearchPluginInterface plugin = pluginHelper.retrievePlugin(
		        _search.getPluginId(), taskRequest.getStorageContext());

		// check for restricted fields and conditions
		if (applyAssetSecurityFilter)
		{
			SearchUtil.checkForRestrictedFields(_search, taskRequest,
			        securitySession);
		}

		// check for non-searchable fields, only for saved searches, and only
		// for searches on asset index
		boolean haveInvalidConditions = false;

		// Non-searchable fields are checked only for saved searches, those with an id, and never
		// for the checked-out or subscribed asset plugins. The check only flags the summary and
		// does not stop the search.
		if ((_search.getId() != null) && !(_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) || _search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID)))
		{
			haveInvalidConditions = SearchUtil.checkForNonSearchableFields(
			        _search, taskRequest, securitySession, false);
		}

		if (_logSearch)
		{
			_pluginTimer = new StopWatch();
			_pluginTimer.start();
		}

		// run the actual plugin search
		SearchPluginResult searchPluginResult = plugin.runAssetSearch(_search,
		        new ServerPluginResources(taskRequest.getStorageContext(),
		                securitySession), _maxHits, applyAssetSecurityFilter);

		if (_logSearch)
		{
			_pluginTimer.stop();
			_logEntryData.setPluginDuration(_pluginTimer.getTime());
			// The raw hit count prefers the plugin's reported count and otherwise falls back to
			// the number of returned ids. It is -1 when neither is available.
			if (searchPluginResult.getHitCount() != null)
			{
				_logEntryData.setRawHitCount(searchPluginResult.getHitCount().longValue());
			}
			else if (searchPluginResult.getAssetIds() != null)
			{
				_logEntryData.setRawHitCount(searchPluginResult.getAssetIds().length);
			}
			else
			{
				_logEntryData.setRawHitCount(-1L);
			}

			if (searchPluginResult.isSecurityFilterApplied())
			{
				_logEntryData.setIsFilteredInPlugin(true);
			}
			else
			{
				_logEntryData.setIsFilteredInPlugin(false);
			}

			// This repeats the admin bypass test from the top of the method, so the log marks a
			// search as unfiltered exactly when the security filter was skipped.
			if (securitySession.isSystemAdministrator()
			        && !_applySecurityFilterForAdmin)
			{
				_logEntryData.setIsUnfiltered(true);
			}
			else
			{
				_logEntryData.setIsUnfiltered(false);
			}
		}

		// if the plugin created a search result entry that needs no further
		// security filtering, return that result
		if (searchPluginResult.isSearchResultCreated()
		        && (searchPluginResult.isSecurityFilterApplied() || !applyAssetSecurityFilter))
		{
			searchResultSummary = new SearchResultSummary(
			        searchPluginResult.getSearchResultId());

			if (searchPluginResult.getHitCount() != null)
			{
				searchResultSummary.setHitCount(searchPluginResult.getHitCount().longValue());
			}

			if (searchPluginResult.getTotalHitCount() != null)
			{
				searchResultSummary.setTotalHitCount(searchPluginResult.getTotalHitCount().longValue());
			}

			searchResultSummary.setFacetFieldResponseList(searchPluginResult.getFacetFieldResponseList());

			searchResultSummary.setSearchTypeCounts(searchPluginResult.getSearchTypeCounts());
		}
		// else, need to populate search result with assets found by plugin so
		// search result can be filtered for security and maintained for the
		// current user.
		else
		{
			// Otherwise the ids returned by the plugin are written into a new stored result here.
			// This is also where security is applied if the plugin did not apply it.
			searchResultSummary = createSearchResult(searchPluginResult, sMgr,
			        taskRequest, securitySession);
		}

		if (haveInvalidConditions)
		{
			searchResultSummary.setContainsInvalidConditions();
		}

		log.trace("<<runAssetSearch()");
		return searchResultSummary;
	}



	private SearchResultSummary createSearchResult(
	        SearchPluginResult searchPluginResult,
	        SearchResultEntityStorageManager sMgr, TaskRequest taskRequest,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		AssetIdentifier[] assetIds = searchPluginResult.getAssetIds();
		// Stays 0 when the plugin returned no ids. A result id is still allocated, so the caller
		// gets an empty result rather than a failure.
		long hitCount = 0;

		// this will be the id of our new search result
		TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId(taskRequest.getStorageContext());

		SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();

		if ((assetIds != null) && (assetIds.length > 0))
		{
			if (log.isDebugEnabled())
			{
				log.debug("number of asset ids returned by external asset index plugin: "
				        + assetIds.length);
			}

			// if sort fields were requested and the plugin did not sort assets
			// we are responsible for ordering them appropriately, so use the
			// asset ids in an IN clause and order by requested sort fields
			if ((_search.hasSortFields() && !searchPluginResult.isAssetIdsAreOrdered()))
			{
				log.debug("caller did provide sort fields and assets weren't sorted in plugin");

				searchSql.addCoreAssetIdInClause(assetIds);

				// add sort fields to sql
				SearchUtil.addSortFieldsToSearchSql(_search, sMgr, searchSql,
				        taskRequest.getStorageContext(), securitySession);

				// we also need to apply the security filter in this case (if
				// not already applied in plugin)
				if (!searchPluginResult.isSecurityFilterApplied())
				{
					SearchUtil.addSecurityFilterToSearchSql(securitySession,
				        taskRequest, sMgr, searchSql, _applySecurityFilterForAdmin);
				}

				// No bind variables are passed because the asset ids are placed into the SQL by
				// the IN clause.
				hitCount = sMgr.createSearchResult(_search.getName(),
				        taskRequest.getStorageContext(),
				        new ArrayList(),
				        searchResultId, searchSql, _maxHits,
				        securitySession.getId());
			}
			else
			{
				log.debug("caller did not provide sort fields, or assets were sorted in plugin");

				searchSql.addCoreAssetIdEqualsClause();
				// need to apply security filter if security wasn't already
				// applied in plugin
				if (!searchPluginResult.isSecurityFilterApplied())
				{
					SearchUtil.addSecurityFilterToSearchSql(securitySession,
				        taskRequest, sMgr, searchSql, _applySecurityFilterForAdmin);
				}

				hitCount = sMgr.createSearchResultForAssetIds(_search.getName(),
				        taskRequest.getStorageContext(), assetIds, searchResultId,
				        searchSql, _maxHits, securitySession.getId());
			}
		}
		else
		{
			log.debug("number of asset ids returned by external asset index plugin: 0");
		}

		SearchResultSummary searchResultSummary = new SearchResultSummary(
		        searchResultId);

		searchResultSummary.setHitCount(hitCount);

		if (searchPluginResult.getTotalHitCount() != null)
		{
			searchResultSummary.setTotalHitCount(searchPluginResult.getTotalHitCount().longValue());
		}

		searchResultSummary.setFacetFieldResponseList(searchPluginResult.getFacetFieldResponseList());

		searchResultSummary.setSearchTypeCounts(searchPluginResult.getSearchTypeCounts());

		return searchResultSummary;
	}



	@Override
	protected void validateRequestAndParameters(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException
	{
		// perform validation on service method parameters
		// and basic validation on the request
		assertParameterNotNull("search", _search);

		// search conditions are the minimum requirement to run this task
		assertParameter("search conditions",
		        SearchUtil.checkForSearchConditions(_search),
		        "search must have conditions");
	}



	private void setLogSearch()
	{
	    // Searches run by the checked-out and subscribed asset plugins are never written to the
	    // search history.
	    if ((_search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) || _search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID)))
	    {
	    	_logSearch = false;
	    }
	    else
	    {
	    	try
	    	{
	    		TPrefJApi pref = new TPrefJApi();
	    		String loggingEnabled = pref.TPrefGetString("SEARCH", "SERVER", "SEARCH_HISTORY_LOGGING_ENABLED");
	    		// Logging requires SEARCH_HISTORY_LOGGING_ENABLED to be "Y", compared
	    		// case-insensitively. Any other value, or a missing entry, disables logging.
	    		if (!("Y".equalsIgnoreCase(loggingEnabled)))
	    		{
	    			_logSearch = false;
	    		}
	    		else
	    		{
	    			boolean isInternal = _search.getIsInternal();
	    			if (isInternal)
	    			{
	    				try
	    				{
	    		    		// For internal searches a missing or non-"Y" entry disables logging.
	    		    		String logInternal = pref.TPrefGetString("SEARCH", "SERVER", "SEARCH_HISTORY_LOG_INTERNAL_SEARCHES");
	    		    		if (!("Y".equalsIgnoreCase(logInternal)))
	    		    		{
	    		    			_logSearch = false;
	    		    		}
	    				}
	    				catch (PreferenceException pe)
			    		{
	    					log.debug("setLogSearch >> SEARCH_HISTORY_LOG_INTERNAL_SEARCHES Tresource entry not found, internal searches not logged");
	    					_logSearch = false;
			    		}
	    			}
	    			else
	    			{
	    				try
	    				{
	    		    		// For external searches a missing entry leaves logging on, while a
	    		    		// present non-"Y" value turns it off. This default is the reverse of
	    		    		// the one for internal searches.
	    		    		String logExternal = pref.TPrefGetString("SEARCH", "SERVER", "SEARCH_HISTORY_LOG_EXTERNAL_SEARCHES");
	    		    		if (!("Y".equalsIgnoreCase(logExternal)))
	    		    		{
	    		    			_logSearch = false;
	    		    		}
	    				}
	    				catch (PreferenceException pe)
			    		{
	    					log.debug("setLogSearch >> SEARCH_HISTORY_LOG_EXTERNAL_SEARCHES Tresource entry not found, external searches will be logged");
			    		}
	    			}
	    		}
	    	}
    		catch (PreferenceException pe)
    		{
    			log.debug("setLogSearch >> SEARCH_HISTORY_LOGGING_ENABLED Tresource entry not found, logging disabled");
    			_logSearch = false;
    		}
	    }
    }
}
