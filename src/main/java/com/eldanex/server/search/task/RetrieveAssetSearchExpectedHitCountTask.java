package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the expected number of hits of an asset search.
 *
 *
 */
public final class RetrieveAssetSearchExpectedHitCountTask extends TeamsTask<Integer> {
    private static final Log log = LogFactory.getLog(RetrieveAssetSearchExpectedHitCountTask.class);

    // * * * Instance Members * * *
    private Search _search = null;

    /**
     * The empty constructor.
     */
    public RetrieveAssetSearchExpectedHitCountTask() {
    	// Always throws, so the task can never exist without a search.
    	throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
    }

    /**
     * The search is changed in place by the restricted field and filter steps, so the caller's
     * object sees those changes.
     */
    public RetrieveAssetSearchExpectedHitCountTask(Search search) {
        _search = search;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskResult<Integer> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
    throws BaseTeamsException {
        // * * * Trace Execution * * *
        log.trace(">>executeTask()");

        // * * * Enforce criteria on the search using any applicable restricted fields * * *
        if (securitySession.isSystemAdministrator()) {
            // current user is a system administrator; thus, do not restrict the fields
        } else {
            // Administrators skip the restricted field check; everyone else has it applied to the
            // search.
            SearchUtil.checkForRestrictedFields(_search, taskRequest, securitySession);
        }

        // * * * Add filters from the user preferences * * *
        if (_search.isApplySearchFilterUserPrefs()) {
            // User preference filters are added only when the search asks for them.
            SearchUtil.addSearchFilters(_search, taskRequest, securitySession);
        }

        // * * * Run the search * * *
        Integer expectedHitCount = null;
        // External searches are counted by their plugin; the rest are counted with SQL against the
        // database.
        if(_search.isExternalSearch()) {
			expectedHitCount = countExternalSearch(taskRequest, securitySession);
		} else {
			expectedHitCount = countInternalSearch(taskRequest, securitySession);
		}

        // Create a task result
        TaskResult<Integer> taskResult = new TaskResult<Integer>();
        // Result code 0 is set directly together with the count.
        taskResult.getResultDetails().setResultObject(expectedHitCount);
        taskResult.getResultDetails().setResultCode(0);

        // * * * Trace Execution * * *
        log.trace("<<executeTask()");

        return taskResult;
    }

    /**
     * Perform the internal count portion.  Takes a {@link Search} object and
     * builds and performs the resulting SQL against the database returning
     * the expected hit count.
     *
     * @param taskRequest The {@link TaskRequest} object containing
     *      data about the request. Cannot be null.
     * @param securitySession The {@link SecuritySession} object
     *      containing data about permissions checking.
     *
     */
    private Integer countInternalSearch(
            TaskRequest taskRequest,
            SecuritySession securitySession) throws BaseTeamsException {

        // * * * Trace Execution * * *
        log.trace(">>countInternalSearch()");
        // Filled by the SQL builder calls below and passed to the count so each placeholder gets
        // its value.
        ArrayList bindVariableList = new ArrayList();

        // * * * Build the base search sql * * *
        SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();
        SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
        // Builds the select into searchSql and adds its bind values to the list; later steps
        // append to the same builder.
        sMgr.buildSelectSql(_search, taskRequest.getStorageContext(),securitySession, bindVariableList, searchSql);

        //add sort fields
        SearchUtil.addSortFieldsToSearchSql(_search, sMgr, searchSql, taskRequest.getStorageContext(),securitySession);

        // add in security checks, without forcing the security filter
        boolean alwaysApplySecurityFilter = false;
        // With the flag false the security filter is not forced, so whether it is added depends on
        // the session.
        SearchUtil.addSecurityFilterToSearchSql(securitySession,taskRequest,sMgr,searchSql,alwaysApplySecurityFilter);

        // * * * Trace Execution * * *
        log.trace("<<countInternalSearch()");

        // * * * Return the expected hit count * * *
        return sMgr.countExpectedSearchResult(searchSql, taskRequest.getStorageContext(), bindVariableList);
    }

    /**
     * The plugin is found by the search's plugin id in the request's storage context.
     */
    private Integer countExternalSearch(
            TaskRequest taskRequest,
            SecuritySession securitySession) throws BaseTeamsException {

        // * * * Trace Execution * * *
        log.trace(">>countExternalSearch()");

        // * * * Retrieve the search plugin * * *
        SearchPluginUtil pluginHelper = new SearchPluginUtil();
        SearchPluginInterface plugin = pluginHelper.retrievePlugin(_search.getPluginId(), taskRequest.getStorageContext());

        // * * * Trace Execution * * *
        log.trace("<<countExternalSearch()");
        // The plugin applies security for everyone but system administrators.
        boolean applySecurity = true;
        if (securitySession.isSystemAdministrator()) {
            applySecurity = false;
        }
        // * * * Return the expected hit count * * *
        return plugin.getAssetSearchExpectedHitCount(_search, new ServerPluginResources(
                taskRequest.getStorageContext(), securitySession), applySecurity);
    }

    /**
     * Runs before executeTask, so the search is known to be non-null with conditions by the time
     * it is used.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        // * * Validate required request parameters * *
        assertParameterNotNull("search", _search);

        // * * Validate search is valid and has conditions * *
        assertParameter("search conditions",
            SearchUtil.checkForSearchConditions(_search),
            "search must have conditions");
    }
}
