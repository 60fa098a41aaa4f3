/*
 * Finds projects and current project tasks whose due dates have passed, records them in the
 * project overdue log, and removes log entries once they are on time again. A log row with a null
 * state id stands for a whole project, and a row with a state id stands for one task state. The
 * two retrieve methods return only items not yet logged. Their results have the shape
 * logOverdueProjects expects: a state id of 0 becomes a project row and a positive one a task row.
 * Each call reads the clock on its own. The set-difference queries are assembled once, at class
 * load, for the configured database type.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.DueDateInfo;

/**
 * Database queries for finding overdue projects and project tasks
 * and for maintaining the project overdue log.
 */
class DueDateTaskHelper
{
	private static final Log log = LogFactory.getLog(DueDateTaskHelper.class);
	
	// Retrieve project earlier than current date
	private static final String OVERDUE_PROJECTS_QUERY = "SELECT UOI_ID, DUE_DATE, IS_ACTIVE, IS_DONE FROM PROJECTS\n"
		+ "where (due_date is not null and due_date < ?)\n"
		+ "and uoi_id not in (select project_id from project_overdue_logs where state_id is null)\n"
		+ "and (is_active is null OR is_active = 'Y') and (is_done is null OR is_done = 'N')"; 
	/**
	 * Selects the current state of each active project if that state is due before the first
	 * parameter and was not completed by the second. It then subtracts the rows already logged
	 * with a state id. Built in the static block.
	 */
	private static final String OVERDUE_TASKS_QUERY;
	/**
	 * A project-level entry leaves STATE_ID null, which is how the queries tell project rows from
	 * task rows.
	 */
	private static final String INSERT_OVERDUE_PROJECT_STATEMENT = "INSERT INTO PROJECT_OVERDUE_LOGS (PROJECT_ID) VALUES (?)";
	private static final String INSERT_OVERDUE_PROJECT_TASK_STATEMENT = "INSERT INTO PROJECT_OVERDUE_LOGS (PROJECT_ID, STATE_ID) VALUES (?, ?)";
	/**
	 * Deletes project-level entries whose project now has no due date, or a due date on or after
	 * the parameter date.
	 */
	private static final String REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG = "delete from project_overdue_logs\n" 
			+ "where state_id is null and project_id in\n"
			+ "(select uoi_id from projects where (due_date is null OR due_date >= ?))";  // need the current date set for ?
	/**
	 * Lists logged task entries whose state is now due on or after the parameter date or has a
	 * completion date. It excludes any pair that is still a project's current state. Built in the
	 * static block.
	 */
	private static final String ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY;
	/**
	 * Removes a single task-level entry, matched by project id and state id.
	 */
	private static final String REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT = "delete from project_overdue_logs\n" 
			+ "where project_id = ? and state_id = ?";
	
	/**
	 * Runs once when the class loads, so DatabaseConfiguration.DB_TYPE must already be set by
	 * then; changing it later does not rebuild these strings. Oracle spells set difference MINUS
	 * and SQL Server spells it EXCEPT. Any other type logs a warning and gets MINUS.
	 */
	static
	{
		StringBuilder sqlBuilder = new StringBuilder(4096);
		sqlBuilder.append("SELECT PS.UOI_ID, PS.DUE_DATE, PS.TASK_NAME, PS.STATE_ID\n"                             );
        sqlBuilder.append("FROM PROJECT_STATES PS, PROJECTS P\n"                                                                              );
        sqlBuilder.append("WHERE P.IS_ACTIVE = 'Y'\n"                                                                                          );
        sqlBuilder.append("AND P.UOI_ID = PS.UOI_ID AND P.CURRENT_STATE_ID=PS.STATE_ID\n"                                                     );
        sqlBuilder.append("AND PS.DUE_DATE is not null AND PS.DUE_DATE < ?\n"                                                               );
        sqlBuilder.append("AND (PS.COMPLETED_DATE is null or PS.COMPLETED_DATE > ?)\n"                                                         );
		if(DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("MINUS\n");
		}
		else if(DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else
		{
			log.warn("Unexpected DB type");
			sqlBuilder.append("MINUS\n");
		}
        
        sqlBuilder.append("select pol.project_id, ps.due_date, ps.task_name, pol.state_id\n"                      );
        sqlBuilder.append("from project_states ps, project_overdue_logs pol\n"                                    );
        sqlBuilder.append("where ps.uoi_id = pol.project_id and pol.state_id is not null"                          );
        
        OVERDUE_TASKS_QUERY = sqlBuilder.toString();
        
        // Clearing the builder lets the second query reuse the same buffer.
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("select pol.project_id, ps.state_id\n"                                                   );
        sqlBuilder.append("from project_overdue_logs pol, project_states ps\n"                                     );
        sqlBuilder.append("where pol.state_id is not null\n"                                                       );
        sqlBuilder.append("and pol.project_id = ps.uoi_id\n"                                               );
        sqlBuilder.append("and pol.state_id = ps.state_id\n"                                                       );
        sqlBuilder.append("and (ps.due_date >= ? OR ps.completed_date is not null)\n"                              );
        if(DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("MINUS\n");
		}
		else if(DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else
		{
			log.warn("Unexpected DB type");
			sqlBuilder.append("MINUS\n");
		}
        
        sqlBuilder.append("select uoi_id, current_state_id\n"                                                      );
        sqlBuilder.append("from projects\n"                                                                        );
        sqlBuilder.append("where current_state_id is not null"                                                     );
        
        ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY = sqlBuilder.toString();
	}
	
	private DueDateTaskHelper()
	{
		// empty constructor
	}
	
	/**
	 * Each result holds the project id, its due date, no task name and state id 0, which is the
	 * shape logOverdueProjects treats as a project-level entry. Projects already logged at project
	 * level, inactive projects and finished projects are left out; a null flag counts as active
	 * and not done.
	 */
	protected static List<DueDateInfo> retrieveOverdueProjects(StorageContext context)
		throws BaseTeamsException
	{
		List<DueDateInfo> overdueList =  new java.util.ArrayList<DueDateInfo>();
		// Get database connection
		Connection conn = context.getJDBCConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			if (log.isDebugEnabled())
				log.debug("Executing SQL " + OVERDUE_PROJECTS_QUERY);
			stmt = conn.prepareStatement(OVERDUE_PROJECTS_QUERY);
			// A project due before the current date counts as overdue.
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis())); // we pick dates when before now are overdue
			rs = stmt.executeQuery();
			boolean debug = log.isDebugEnabled();
			while (rs.next())
			{	
				// getTimestamp cannot return null here, because the query only selects rows with a
				// non-null due_date.
				DueDateInfo ddi = new DueDateInfo(rs.getString(1), new java.util.Date(rs.getTimestamp(2).getTime()), null, 0);
				overdueList.add(ddi);				
				if (debug)
					log.debug("Found due date " + ddi);
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			// Release database
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		
		return overdueList;
	}
	
	/**
	 * Returns one entry per overdue current task, carrying its task name and its state id from
	 * PROJECT_STATES.
	 */
	protected static List<DueDateInfo> retrieveOverdueProjectTasks(StorageContext context)
		throws BaseTeamsException
	{
		List<DueDateInfo> overdueList =  new java.util.ArrayList<DueDateInfo>();

		// Get database connection
		Connection conn = context.getJDBCConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			if (log.isDebugEnabled())
				log.debug("Executing SQL " + OVERDUE_TASKS_QUERY);
			stmt = conn.prepareStatement(OVERDUE_TASKS_QUERY);
			// One date is bound to both parameters, so the due check and the completion check use
			// the same instant.
			java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
			stmt.setDate(1, d); // tasks due before now are overdue
			stmt.setDate(2, d); // unless they were completed before now
			rs = stmt.executeQuery();
			boolean debug = log.isDebugEnabled();
			while (rs.next())
			{	
				
				DueDateInfo ddi = new DueDateInfo(rs.getString(1), new java.util.Date(rs.getTimestamp(2).getTime()), rs.getString(3), rs.getInt(4));
				overdueList.add(ddi);				
				if (debug) 
					log.debug("Found due date " + ddi);
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			// Release database
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
	
		return overdueList;
	}
	
	/**
	 * Returns at once for a null or empty list, before asking for a connection. Each insert
	 * statement is prepared only when first needed, so a list holding only project-level entries
	 * never prepares the task insert.
	 */
	protected static void logOverdueProjects(List<DueDateInfo> overdueList, 
			StorageContext context) 
		throws BaseTeamsException
	{
		if (overdueList == null || overdueList.isEmpty()) return;
		
		Connection conn = context.getJDBCConnection();
		PreparedStatement projectStmt = null;
		PreparedStatement taskStmt = null;
		try
		{
			int batchCount = 0;
			boolean debug = log.isDebugEnabled();
			for (DueDateInfo info : overdueList)	
			{
				if (debug) 
					log.debug("Processing due date " + info);
				String projectId = info.getProjectId(); 
				// A positive state id marks a task; 0, as set by retrieveOverdueProjects, marks a
				// whole project.
				if (info.getStateId() > 0)
				{
					int stateId = info.getStateId();
					if (taskStmt == null)
						taskStmt = conn.prepareStatement(INSERT_OVERDUE_PROJECT_TASK_STATEMENT);
					taskStmt.setString(1, projectId); 
					taskStmt.setInt(2, stateId);
					taskStmt.addBatch();
				}
				else
				{
					if (projectStmt == null)
						projectStmt = conn.prepareStatement(INSERT_OVERDUE_PROJECT_STATEMENT);
					projectStmt.setString(1, projectId); // there is no state id to be set here
					projectStmt.addBatch();
				}
				// The counter covers both statements together, and reaching the limit flushes
				// both. With a limit of 100 and 150 entries, 100 are sent inside the loop and the
				// remaining 50 after it.
				batchCount++;
				if (batchCount >= DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
				{
					if (log.isDebugEnabled()) 
						log.debug("Executing batch update of " + batchCount + " statements...");
					if (projectStmt != null) projectStmt.executeBatch();
					if (taskStmt != null) taskStmt.executeBatch();
					batchCount = 0;
				}
			} // for...
			// Sends whatever is still queued on either statement once the loop ends.
			if (batchCount >= 0)
			{
				if (log.isDebugEnabled()) 
					log.debug("Executing batch update of " + batchCount + " statements...");
				if (projectStmt != null) projectStmt.executeBatch();
				if (taskStmt != null) taskStmt.executeBatch();
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}		
		finally
		{
			JDBCUtil.closeStatementWithoutSQLException(projectStmt);
			JDBCUtil.closeStatementWithoutSQLException(taskStmt);
		}
	}
	
	
	/**
	 * Removes project-level entries first, with one delete. It then removes the task-level entries
	 * found by the on-time query, one pair at a time, in batches.
	 */
	protected static void updateOverdueLogs(StorageContext context) throws BaseTeamsException
	{
		Connection conn = context.getJDBCConnection();
		PreparedStatement removeOnTimeProjStatement = null;
		PreparedStatement selectRowsStatement = null;
		PreparedStatement deleteRowsStatement = null;
		ResultSet rs = null;
		boolean debug = log.isDebugEnabled();
		try
		{
			// first remove the projects that became on time,
			// then the tasks that became on time
			java.sql.Date now =  (new java.sql.Date(System.currentTimeMillis()));
			if (debug) 
				log.debug("Executing statement " + REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG);
			removeOnTimeProjStatement = conn.prepareStatement(REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG);
			removeOnTimeProjStatement.setDate(1, now); // when state_id is null, project needs to be on time
			int rows = removeOnTimeProjStatement.executeUpdate();
			if (debug)
				log.debug("Deleted " + rows + " rows.");			
			// now need to manually create a query for tasks that became on time:			
			if (debug)
				log.debug("Executing statement " + ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY);
			selectRowsStatement = conn.prepareStatement(ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY);
			selectRowsStatement.setDate(1, now); // tasks due on or after now are on time
			rs = selectRowsStatement.executeQuery();
			int batchCount = 0;
			while (rs.next())
			{
				String projectId = rs.getString(1);
				long stateId = rs.getLong(2);
				// Prepared only when the first row arrives; if the query returns nothing, it stays
				// null.
				if (deleteRowsStatement == null)
				{
					deleteRowsStatement = conn.prepareStatement(REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT);
					if (debug)
						log.debug("Deleting entries with statement " + REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT);
				}
				if (debug)
					log.debug("Executing delete with project id " + projectId + " and state id " + stateId);
				deleteRowsStatement.setString(1, projectId);
				deleteRowsStatement.setLong(2, stateId);
				deleteRowsStatement.addBatch();
				batchCount++;
				// Flushes every BATCH_SIZE_FOR_INSERTS_AND_UPDATES deletes, so no single batch
				// grows past that size.
				if (batchCount >= DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
				{
					// Just letting folks know where we are. We've finished a batch
					// set, which may take a while
					log.debug("Executing batch...");
					deleteRowsStatement.executeBatch();
					batchCount = 0;
				}
			}
			// When the query returned no rows the counter is 0, so this guard also keeps the
			// still-null statement from being used.
			if (batchCount > 0)
			{
				log.debug("Executing batch...");
				deleteRowsStatement.executeBatch();
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			JDBCUtil.closeStatementWithoutSQLException(removeOnTimeProjStatement);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(selectRowsStatement, rs);			
			JDBCUtil.closeStatementWithoutSQLException(deleteRowsStatement);
		}
	}
}
