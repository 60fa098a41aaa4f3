/*
 * Finds which of the given project assets the current user may see and stores them as a new search
 * result. executeTask reserves a unique result id. runProjectsSearch builds SQL that joins the
 * PROJECTS table to the core asset id, limits it to the given ids and adds the security
 * conditions, then has the storage manager write the hits under that id. The returned summary
 * carries the id and the hit count, so callers can read the stored rows later.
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

public final class RunProjectsSearchTask extends TeamsTask<SearchResultSummary>
{
	private static final Log log = LogFactory.getLog( RunProjectsSearchTask.class );

	// Params
	ProjectIdentifier[] projectIds = null;

	// PROJECTS table, joined to the core asset id in the search SQL
	private static final String PROJECTS_DB_TABLE_NAME = "PROJECTS";


	/**
	 * No-arg constructor not valid.
	 */
	public RunProjectsSearchTask()
	{
		// Throwing here means the only usable instance comes from the constructor that takes the
		// project ids.
		throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
	}


	/**
	 * Constructor.
	 */
	public RunProjectsSearchTask( ProjectIdentifier[] assetIds )
	{
		// The caller's array is kept by reference, so changes to it before execution change the IN
		// clause.
		this.projectIds = assetIds;
    }

	/**
	 * Executes the task.
	 */
	public TaskResult<SearchResultSummary> executeTask( TaskRequest taskRequest, SecuritySession securitySession )
		throws BaseTeamsException
	{
    	log.trace(">>>ExecuteTask");

		// get the next result ID
		SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();
		// The id is reserved before the search so that createSearchResult can store the hits under
		// it and the summary can name them.
		TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId( taskRequest.getStorageContext() );

		// execute the search and get the hitCount and resultId
		long hitCount = runProjectsSearch( taskRequest, securitySession, sMgr, searchResultId );

		// create the task result object
		SearchResultSummary searchResultSummary = new SearchResultSummary( searchResultId );
		searchResultSummary.setHitCount( hitCount );
		TaskResult<SearchResultSummary> taskResult = new TaskResult<SearchResultSummary>();
		taskResult.getResultDetails().setResultObject( searchResultSummary );
		taskResult.getResultDetails().setResultCode( 0 );

    	log.trace("<<<ExecuteTask");
		return( taskResult );

	}

	/**
	 * Runs the projects search
	 */
	private long runProjectsSearch( TaskRequest taskRequest, SecuritySession securitySession,
			                        SearchResultEntityStorageManager sMgr, TeamsNumberIdentifier searchResultId )
		throws BaseTeamsException
	{
    	log.trace(">>>RunProjectsSearch");

		SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
		// Stays empty, as nothing in this method adds a bind value; the project ids are written
		// into the SQL by the builder.
		ArrayList bindVariableList = new ArrayList();

		// use projects table part in FROM clause
		boolean isOuterJoin = false;
		// With an inner join, only assets that have a row in PROJECTS can match.
		searchSql.addFromTableJoinToCoreAssetId( PROJECTS_DB_TABLE_NAME, isOuterJoin );
		searchSql.addCoreAssetIdInClause( projectIds );

		// add security criteria to SQL
		SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest, sMgr, 
												searchSql, true);

		// The guard avoids building the SQL string when debug output is off.
		if (log.isDebugEnabled()) log.debug("Projects Search SQL \n[" + searchSql.toString() + "].");

		// execute the search
		long searchHitCount = sMgr.createSearchResult
						( "runProjectsSearch",
						  taskRequest.getStorageContext(),
						  bindVariableList,
						  searchResultId,
						  searchSql,
						  SearchConstants.UNLIMITED_MAX_HITS,
						  securitySession.getId() );

		if (log.isDebugEnabled()) log.debug("Projects Search Hit Count [" + searchHitCount + "].");

		log.trace("<<<RunProjectsSearch");
		// This count is the number of stored rows under searchResultId, with no maximum applied.
		return( searchHitCount );
	}

	// --------------------------------------------------------------------------------------------------------
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
	{
	}
}
