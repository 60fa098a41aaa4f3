/*
 * Runs a search over a fixed set of project ids, keeps the projects whose PROJECTS row is marked
 * active, applies the session's security filter and stores the hits as a new search result.
 * executeTask first reserves a new search result id. runActiveProjectsSearch then builds the SQL
 * with SearchSqlBuilderUtil and has the storage manager create the result under that id. The
 * returned summary carries the id and the hit count, so a caller can fetch the stored hits later.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.workflow.ProjectIdentifier;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task runs a search that keeps those of the given projects that are
 * active, and stores the hits as a new search result.
 */
public final class RunActiveProjectsSearchTask extends TeamsTask<SearchResultSummary> {

    private static final Log log = LogFactory.getLog(RunActiveProjectsSearchTask.class);

    /**
     * Set only by the constructor and passed unchanged to the id IN clause; validation accepts any
     * value, including null.
     */
    ProjectIdentifier[] projectIds = null;
    

    /**
     * The table is joined to the core asset id, so the project ids are used as asset ids in the IN
     * clause.
     */
    private static final String PROJECTS_DB_TABLE_NAME = "PROJECTS";


    public RunActiveProjectsSearchTask() {
        // The no-argument constructor always throws, so the task must be built with project ids.
        throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
    }

    public RunActiveProjectsSearchTask(ProjectIdentifier[] assetIds) {

    	projectIds = assetIds;
    	
    }


    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    public TaskResult<SearchResultSummary> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();

        // The id is reserved before the search runs so that the same id names both the stored
        // result and the returned summary.
        TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId(taskRequest.getStorageContext());

        // Search for the given projects that are active
        long hitCount = runActiveProjectsSearch(taskRequest, securitySession, sMgr, searchResultId);

        SearchResultSummary searchResultSummary = new SearchResultSummary(searchResultId);
        // Only the count is carried in the summary; the hits themselves stay stored under
        // searchResultId.
        searchResultSummary.setHitCount(hitCount);

        TaskResult<SearchResultSummary> taskResult = new TaskResult<SearchResultSummary>();
        taskResult.getResultDetails().setResultObject(searchResultSummary);
        // Result code 0 is set directly, and nothing in this method sets any other code.
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<executeTask()");
        return taskResult;
    }

    private long runActiveProjectsSearch(TaskRequest taskRequest,
											SecuritySession securitySession,
                                            SearchResultEntityStorageManager sMgr,
                                            TeamsNumberIdentifier searchResultId)
                                            throws BaseTeamsException {

        log.trace(">>runActiveProjectsSearch()");
        // Each call gets a fresh builder; the FROM join, the WHERE text, the IN clause and the
        // security filter all collect in it before it is passed to createSearchResult.
        SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();

		// The list stays empty because the only condition value is the literal 'Y' written into
		// the SQL text.
		ArrayList bindVariableList = new ArrayList();

		boolean isOuterJoin = false;
        // isOuterJoin is false, so the PROJECTS table is not outer-joined. The returned alias
        // qualifies the is_active column in the WHERE text.
        String projectAlias = searchSql.addFromTableJoinToCoreAssetId(PROJECTS_DB_TABLE_NAME, isOuterJoin);
        // These three pieces form the text alias.is_active = 'Y'.
        searchSql.appendWherePart(projectAlias);
		searchSql.appendWherePart(".");
		searchSql.appendWherePart("is_active = 'Y'");

        // The trailing " and " joins the active check to the id IN clause added next; adding these
        // in another order would break the SQL text.
        searchSql.appendWherePart(" ");
		searchSql.appendWherePart("and");
		searchSql.appendWherePart(" ");

		
		searchSql.addCoreAssetIdInClause(projectIds);
		
        // The last argument is fixed to true, the value that RunAssetDirectSearchTask passes from
        // its apply-for-admin flag, so this search never turns that option off.
        SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest, sMgr, searchSql, true);
            

        // UNLIMITED_MAX_HITS puts no cap on the stored hits. The session id is passed with the
        // result, and the returned value is the hit count placed in the summary.
        long searchHitCount = sMgr.createSearchResult(
                "runActiveProjectsSearch",
                taskRequest.getStorageContext(),
                bindVariableList,
                searchResultId,
                searchSql,
                SearchConstants.UNLIMITED_MAX_HITS,
                securitySession.getId());
        log.trace("<<runActiveProjectsSearch()");
        return searchHitCount;
    }
    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
        // Nothing to validate.  This class allows all parameters.
    }
}
