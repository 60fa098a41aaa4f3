package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.workflow.ProjectIdentifier;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a search to find 'Completed Tasks' Projects for the specified user, using the
 * provided asset id filter(s) of projects to search, number of days and particular user's security rights.
 * <p>
 * A summary of the search results is returned.
 * </p>
 */
public final class RunCompletedTasksProjectsSearchTask extends
        TeamsTask<SearchResultSummary>
{
	private static final Log log = LogFactory.getLog(RunCompletedTasksProjectsSearchTask.class);

	/**
	 * Used when the constructor gets zero or a negative day count.
	 */
	private int DEFAULT_NUMBER_OF_DAYS = 5;
	
	private static final String PROJECTS_DB_TABLE_NAME = "PROJECTS";

	private static final String PROJECT_LOGS_DB_TABLE_NAME = "PROJECT_LOGS";

	// column names

	private static final String UOI_ID_COLUMN = "uoi_id";
	
	private static final String ACTIVITY_COLUMN = "activity";
	
	private static final String FROM_STATE_ID_COLUMN = "from_state_id";

	private ProjectIdentifier[] _projectIds = null;

	private int _numberDays = DEFAULT_NUMBER_OF_DAYS;
	
	private TeamsIdentifier _participantId;
	
	

	/**
	 * Empty constructor; not supported, always throws.
	 */
	public RunCompletedTasksProjectsSearchTask()
	{
		throw new IllegalArgumentException(
		        "the empty constructor is not valid for this class.  use alternative constructor.");
	}



	/**
	 * Constructs the object.
	 * 
	 * @param projectIds
	 *            Project Id filter(s), results will be filtered by all projects
	 *            with specified id's.
	 * @param numberDays
	 *            Number of Days search filter, results will be filtered by all projects that 
	 *            actions were performed on within the past x number of days.
	 * @param participantId
	 *            participant whose completed tasks are searched for.
	 */
	public RunCompletedTasksProjectsSearchTask(ProjectIdentifier[] projectIds, int numberDays, TeamsIdentifier participantId)
	{
		_projectIds = projectIds;
		// Values that are not positive keep the 5-day default, so the date window always reaches
		// back at least one day.
		if (numberDays > 0)
		{
			_numberDays = numberDays;
		}
		_participantId = participantId;
	}



	@Override
	public TaskResult<SearchResultSummary> executeTask(
	        TaskRequest taskRequest, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();

		// this will be the id of our new search result
		TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId(taskRequest.getStorageContext());

		// run the asset search and apply appropriate security
		long hitCount = runCompletedTasksProjectsSearch(taskRequest, securitySession, sMgr,
		        searchResultId);

		// populate a search result summary, to be returned
		SearchResultSummary searchResultSummary = new SearchResultSummary(
		        searchResultId);

		searchResultSummary.setHitCount(hitCount);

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
	 * @return hit count for basic search results
	 */
	private long runCompletedTasksProjectsSearch(TaskRequest taskRequest,
	        SecuritySession securitySession,
	        SearchResultEntityStorageManager sMgr,
	        TeamsNumberIdentifier searchResultId) throws BaseTeamsException
	{
		log.trace(">>runCompletedTasksProjectsSearch()");

		SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
		ArrayList bindVariableList = new ArrayList();
		
		boolean isOuterJoin = false;
		// Inner joins run from the core asset to PROJECTS and then to PROJECT_LOGS on uoi_id, so
		// only assets that have project log rows can match.
		String projectsAlias = searchSql.addFromTableJoinToCoreAssetId(PROJECTS_DB_TABLE_NAME, isOuterJoin);

		String projectLogsAlias = searchSql.addFromTableJoinExplicit(PROJECT_LOGS_DB_TABLE_NAME,
		        UOI_ID_COLUMN, false, projectsAlias, UOI_ID_COLUMN, true);

		//path: PROJECT_LOGS.from_state_id is not null
		searchSql.appendWherePart(projectLogsAlias);
		searchSql.appendWherePart(".");
		searchSql.appendWherePart(FROM_STATE_ID_COLUMN);
		searchSql.appendWherePart(" is not null");

		searchSql.appendWherePart(" ");
		searchSql.appendWherePart("and");
		searchSql.appendWherePart(" ");

		//look for Normal Transitions Or Alternate Transitions
		searchSql.appendWherePart("(");
		searchSql.appendWherePart(projectLogsAlias);
		searchSql.appendWherePart(".");
		searchSql.appendWherePart(ACTIVITY_COLUMN);
		// The parentheses keep the OR grouped, so the surrounding AND conditions apply to both
		// transition kinds.
		searchSql.appendWherePart("='Normal Transition' OR ");
		searchSql.appendWherePart(projectLogsAlias);
		searchSql.appendWherePart(".");
		searchSql.appendWherePart(ACTIVITY_COLUMN);
		searchSql.appendWherePart("='Alternate Transition')");
		
		searchSql.appendWherePart(" ");
		searchSql.appendWherePart("and");
		searchSql.appendWherePart(" ");

		//only projects transitioned within number of days specified
		// project_logs.Completed_date between today Now and X days ago
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar pastCompletedDate = new GregorianCalendar();
		pastCompletedDate.add(GregorianCalendar.DATE, _numberDays * -1); // subtract days required
				
		StringBuffer dateRangeClause = new StringBuffer();

		// The date range is built for SQL Server, and for Oracle and PostgreSQL with to_date.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) 
		{
			dateRangeClause.append(projectLogsAlias)
				.append(".completed_date")
				.append(" between CAST('")
				.append(DateFormatUtils.format(pastCompletedDate.getTime(), LegacyDateUtil.getMetadataDateFormat()))
				.append("' AS ").append("datetime").append(") and CAST('")
				.append(DateFormatUtils.format(today.getTime(), LegacyDateUtil.getMetadataDateFormat()))
				.append("' AS ").append("datetime").append(")")
			;
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle
				|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) 
		{
			// On Oracle the literal is parsed with the database display date format, so that
			// format has to match the metadata date format used to print it.
			dateRangeClause.append(projectLogsAlias)
				.append(".completed_date")
				.append(" between to_date('")
				.append(DateFormatUtils.format(pastCompletedDate.getTime(), LegacyDateUtil.getMetadataDateFormat()))				
				.append("', '").append(SearchUtil.retrieveDatabaseDisplayDateFormat()).append("') and to_date('")
				.append(DateFormatUtils.format(today.getTime(), LegacyDateUtil.getMetadataDateFormat()))
				.append("', '").append(SearchUtil.retrieveDatabaseDisplayDateFormat()).append("')")
			;
		}

		searchSql.appendWherePart(dateRangeClause.toString());
		searchSql.appendWherePart(" ");
		searchSql.appendWherePart("and");
		searchSql.appendWherePart(" ");	
		
		searchSql.appendWherePart(projectLogsAlias);
		searchSql.appendWherePart(".");
		searchSql.appendWherePart("participant_id = ?");
		// The participant id is bound as a parameter, and its position in bindVariableList must
		// match the order of the "?" markers in the where clause.
		bindVariableList.add(_participantId.asString());
				
		searchSql.appendWherePart(" ");
		searchSql.appendWherePart("and");
		searchSql.appendWherePart(" ");
		
		// core asset must be in the list of core assets provided.
		searchSql.addCoreAssetIdInClause(_projectIds);

		// apply security to search result
		SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest,
		        sMgr, searchSql, true);

		// There is no hit cap, so every matching project is stored in the result.
		long searchHitCount = sMgr.createSearchResult(
		        "runCompletedTasksProjectsSearch", taskRequest.getStorageContext(),
		        bindVariableList, searchResultId, searchSql, 
		        SearchConstants.UNLIMITED_MAX_HITS, 
				securitySession.getId());

		log.trace("<<runCompletedTasksProjectsSearch()");
		return searchHitCount;
	}



	@Override
	protected void validateRequestAndParameters(TaskRequest request,
	        SecuritySession session)
	{
		// no validation is performed for this task
	}
}
