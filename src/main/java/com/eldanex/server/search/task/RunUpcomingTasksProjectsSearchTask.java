package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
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
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches for projects with upcoming tasks assigned to a participant.
 */
public final class RunUpcomingTasksProjectsSearchTask extends TeamsTask<SearchResultSummary>
{
	private static final Log log = LogFactory.getLog( RunUpcomingTasksProjectsSearchTask.class );
	
	/**
	 * This default is an instance field, not a constant; the constructor keeps it for zero or
	 * negative day counts.
	 */
	private int DEFAULT_NUMBER_OF_DAYS = 5;

	// PROJECTS table, joined to the core asset id in the search SQL
	private static final String PROJECTS_DB_TABLE_NAME = "PROJECTS";
	private static final String PROJECT_STATE_ASSIGNMENTS_DB_TABLE_NAME = "project_state_assignments";
	private static final String PROJECT_STATES_DB_TABLE_NAME = "project_states";
	private static final String PROJECT_STATE_TRANSITIONS_DB_TABLE_NAME = "project_state_transitions";
	
	private static final String UOI_ID_COLUMN = "uoi_id";
	private static final String STATE_ID_COLUMN = "state_id";
	private static final String CURRENT_STATE_ID_COLUMN = "current_state_id";

	// columns needed for project transitions
	private static final String TO_STATE_ID_COLUMN = "to_state_id";
	private static final String FROM_STATE_ID_COLUMN = "from_state_id";

	private ProjectIdentifier[] _projectIds = null;
	private int _numberDays = DEFAULT_NUMBER_OF_DAYS;
	private TeamsIdentifier _participantId;


	/**
	 * No-arg constructor not valid.
	 */
	public RunUpcomingTasksProjectsSearchTask()
	{
		throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
	}


	/**
	 * Constructor.
	 */
	public RunUpcomingTasksProjectsSearchTask( ProjectIdentifier[] assetIds, int numberDays, TeamsIdentifier participantId )
	{
		_projectIds = assetIds;

		// if numberDays argument is invalid, we'll use the default specified above
		if( numberDays > 0 )
			_numberDays = numberDays;

		_participantId = participantId;
    }


	/**
	 * Executes the task.
	 */
	public TaskResult<SearchResultSummary> executeTask( TaskRequest taskRequest, SecuritySession securitySession )
		throws BaseTeamsException
	{
    	log.trace(">>executeTask()");

		// get the next result ID
		SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();
		TeamsNumberIdentifier searchResultId = sMgr.retrieveUniqueSearchResultId( taskRequest.getStorageContext() );

		// execute the search and get the hitCount and resultId
		long hitCount = runUpcomingTasksProjectsSearch( taskRequest, securitySession, sMgr, searchResultId );

		// create the task result object
		SearchResultSummary searchResultSummary = new SearchResultSummary( searchResultId );
		searchResultSummary.setHitCount( hitCount );
		TaskResult<SearchResultSummary> taskResult = new TaskResult<SearchResultSummary>();
		taskResult.getResultDetails().setResultObject( searchResultSummary );
		taskResult.getResultDetails().setResultCode( 0 );

    	log.trace("<<executeTask()");
		return( taskResult );

	}

	/**
	 * Runs the upcoming tasks search
	 */
	private long runUpcomingTasksProjectsSearch( TaskRequest taskRequest, SecuritySession securitySession,
			                        SearchResultEntityStorageManager sMgr, TeamsNumberIdentifier searchResultId )
		throws BaseTeamsException
	{
    	log.trace(">>runUpcomingTasksProjectsSearch()");

		SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
		ArrayList bindVariableList = new ArrayList();

		// BUILD SQL
		//
		// - Base : get projects for given project ids
		// - 1. get current state of project
		// - 2. get states following current state in workflow where is_upcoming = 'Y'
		// - 3. filter on the given participant appearing as assignee at the relevant states

		// join in project from asset id
		boolean isOuterJoin = false;
		String projectsAlias = searchSql.addFromTableJoinToCoreAssetId( PROJECTS_DB_TABLE_NAME, isOuterJoin );

		// add the project states table for the current state of the project
		String projectStatesCurrentAlias = searchSql.addFromTableJoinExplicit( PROJECT_STATES_DB_TABLE_NAME, STATE_ID_COLUMN, false, projectsAlias, CURRENT_STATE_ID_COLUMN, false );

		// join to current state assignments of project
		String projectStateAssignmentsAlias = searchSql.addFromTableJoinExplicit( PROJECT_STATE_ASSIGNMENTS_DB_TABLE_NAME, UOI_ID_COLUMN, false, projectsAlias, UOI_ID_COLUMN, false );

		// joins to project states after current state
		String projectStatesUpcomingAlias = searchSql.addFromTableJoinExplicit( PROJECT_STATES_DB_TABLE_NAME, STATE_ID_COLUMN, false,
				                                                projectStateAssignmentsAlias, STATE_ID_COLUMN, true );

		// join to transitions to ensure that the project states we search are next in the workflow
		String projectStateTransitionsAlias = searchSql.addFromTableJoinExplicit( PROJECT_STATE_TRANSITIONS_DB_TABLE_NAME, FROM_STATE_ID_COLUMN, false,
                                                            projectStatesCurrentAlias, STATE_ID_COLUMN, true );  // outer join to current PROJECT_STATES

		// Each WHERE part ends with a spaced "and", so the next fragment can be added straight
		// after it.
		searchSql.appendWherePart( projectStatesUpcomingAlias );
		searchSql.appendWherePart( "." );
		searchSql.appendWherePart( "is_upcoming = 'Y'" );
		searchSql.appendWherePart( " " );
		searchSql.appendWherePart( "and" );
		searchSql.appendWherePart( " " );


		searchSql.appendWherePart( projectStateTransitionsAlias );
		searchSql.appendWherePart( "." );
		searchSql.appendWherePart( "is_normal = 'Y'" );
		searchSql.appendWherePart( " " );
		searchSql.appendWherePart( "and" );
		searchSql.appendWherePart( " " );

		searchSql.appendWherePart( projectStateTransitionsAlias + "." + TO_STATE_ID_COLUMN + " = " + projectStatesUpcomingAlias + "." + STATE_ID_COLUMN );
		searchSql.appendWherePart( " " );
		searchSql.appendWherePart( "and" );
		searchSql.appendWherePart( " " );

        // Set the expected date condition from the specified number of days until the project is due.
        // This varies based on the DBMS being used.

		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar upcomingDate = new GregorianCalendar();
		// For example, with 5 days, a request made on the 10th of a month covers due dates up to
		// the 15th, keeping the current time of day.
		upcomingDate.add(Calendar.DAY_OF_MONTH, _numberDays);
		StringBuffer dateRangeClause = new StringBuffer();
		// PostgreSQL takes Oracle's to_date form.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
		{
			// due_date between CAST('<today>' AS datetime) and CAST('<upcoming date>' AS datetime)

			dateRangeClause.append(projectStatesCurrentAlias).append(".due_date")
						.append(" between CAST('")
						.append(DateFormatUtils.format(today.getTime(), LegacyDateUtil.getMetadataDateFormat()))
						.append("' AS ").append( "datetime" ).append(")")
						.append(" and CAST('")
						.append(DateFormatUtils.format(upcomingDate.getTime(), LegacyDateUtil.getMetadataDateFormat()))
						.append("' AS ").append( "datetime" ).append(")");
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle
				|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
		{
			// due_date between to_date('<today>', '<db format>') and to_date('<upcoming date>', '<db format>')

			dateRangeClause.append(
			        projectStatesCurrentAlias).append(".due_date")
		    			.append(" between to_date('")
		    			.append(DateFormatUtils.format(today.getTime(),
		    					LegacyDateUtil.getMetadataDateFormat()))
		    			.append("', '")
		    			.append( SearchUtil.retrieveDatabaseDisplayDateFormat() )
		    			.append("') and to_date('")
		    			.append(DateFormatUtils.format(upcomingDate.getTime(),
		    					LegacyDateUtil.getMetadataDateFormat()))
		    			.append("', '")
		    			.append( SearchUtil.retrieveDatabaseDisplayDateFormat() )
		    			.append("')");

		}

		// Dates are put into the SQL as literals, not bind variables, so bindVariableList stays
		// empty.
		searchSql.appendWherePart(dateRangeClause.toString());

		searchSql.appendWherePart( " " );
		searchSql.appendWherePart( "and" );
		searchSql.appendWherePart( " " );

		// restrict to the given participant
		searchSql.appendWherePart( projectStateAssignmentsAlias );
		searchSql.appendWherePart( "." );
		// quotes in the id are doubled so the value stays inside the SQL literal
		String assignee = _participantId.asString();
		// A null participant string becomes the literal text 'null', not a SQL NULL.
		searchSql.appendWherePart( "assignee = '" + ( assignee == null ? null : assignee.replace( "'", "''" ) ) + "'" );

		searchSql.appendWherePart( " " );
		searchSql.appendWherePart( "and" );
		searchSql.appendWherePart( " " );

		// The IN clause comes after the final "and", so it completes the WHERE text.
		searchSql.addCoreAssetIdInClause( _projectIds );

        // add security criteria to SQL
		SearchUtil.addSecurityFilterToSearchSql(securitySession, taskRequest, sMgr,
			                                    searchSql, true);

		// This logs getSelectSql, unlike the projects task, which logs toString.
		if (log.isDebugEnabled()) log.debug("Search SQL for upcoming tasks is: " + searchSql.getSelectSql() );

		// execute the search
		long searchHitCount = sMgr.createSearchResult
						( "runUpcomingTasksProjectsSearch",
						  taskRequest.getStorageContext(),
						  bindVariableList,
						  searchResultId,
						  searchSql,
						  SearchConstants.UNLIMITED_MAX_HITS,
						  securitySession.getId() );

		log.trace("<<runUpcomingTasksProjectsSearch()");
		return( searchHitCount );
	}

	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
	{
	}


    /**
     * Retrieves the database display date format preference.
     *
     * @return String
     */
    private static String getDBDateFormat()
    {
        String dbDateFormat = null;
        try
        {
            TPrefJApi pref = new TPrefJApi();
            dbDateFormat = pref.TPrefGetString( "COMMON", "SERVER", "DB_DISPLAY_DATE_FMT" );
        }
        catch (PreferenceException e)
        {
            log.error("UpcomingTasksHandler.getDBDateFormat >> error getting DB date format: ", e);
        }
        return dbDateFormat;
    }

}
