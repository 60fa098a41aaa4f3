/*
 * Finds projects and current project tasks whose due date has passed, records them in
 * PROJECT_OVERDUE_LOGS, and prunes log rows that no longer apply. The two retrieve methods compare
 * against the current date and skip items already in the log, so their DueDateInfo lists hold only
 * newly overdue items. logOverdueProjects writes such a list back, choosing the project-level or
 * task-level insert by state id. updateOverdueLogs removes entries that are now on time or done.
 * Each method takes its connection from the StorageContext without closing it, closes its own
 * statements, and wraps any SQLException in a BaseTeamsException with a database error key.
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

class DueDateTaskHelper
{
	private static final Log log = LogFactory.getLog(DueDateTaskHelper.class);

	/**
	 * Matches projects due before the bound date that are active and not done, with a null flag
	 * counting as active or not done. Projects that already have a project-level log row (null
	 * state id) are left out.
	 */
	private static final String OVERDUE_PROJECTS_QUERY = 
		 // PROJECTS
		"SELECT UOI_ID, DUE_DATE, IS_ACTIVE, IS_DONE FROM PROJECTS\n" +
		"where (due_date is not null and due_date < ?)\n" +
		"and uoi_id not in (select project_id from project_overdue_logs where state_id is null)\n" +
		"and (is_active is null OR is_active = 'Y') and (is_done is null OR is_done = 'N')";
	
	private static final String OVERDUE_TASKS_QUERY;
	/**
	 * Built once at class load as a set difference: current-state rows of active projects that are
	 * due before the first parameter and not completed by the second, minus every state row of a
	 * project paired with each of its logged state ids. A current-state row drops out when its
	 * project and state id are already logged, because its own state row supplies the same due
	 * date and task name. The set keyword is MINUS for Oracle and unrecognised types, and EXCEPT
	 * for PostgreSQL and SQL Server.
	 */
	static 
	{
		final StringBuilder sqlBuilder = new StringBuilder(4096);
		sqlBuilder.append("SELECT PS.UOI_ID, PS.DUE_DATE, PS.TASK_NAME, PS.STATE_ID\n");
		sqlBuilder.append("FROM PROJECT_STATES PS, PROJECTS P\n");
		sqlBuilder.append("WHERE P.IS_ACTIVE = 'Y'\n");
		sqlBuilder.append("AND P.UOI_ID = PS.UOI_ID AND P.CURRENT_STATE_ID=PS.STATE_ID\n");
		sqlBuilder.append("AND PS.DUE_DATE is not null AND PS.DUE_DATE < ?\n");
		sqlBuilder.append("AND (PS.COMPLETED_DATE is null or PS.COMPLETED_DATE > ?)\n");
		if (DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("MINUS\n");
		}
		else if (DatabaseConfiguration.DatabaseType.Postgresql.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else if (DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else
		{
			log.warn("Unexpected DB type");
			sqlBuilder.append("MINUS\n");
		}
		sqlBuilder.append("select pol.project_id, ps.due_date, ps.task_name, pol.state_id\n");
		sqlBuilder.append("from project_states ps, project_overdue_logs pol\n");
		sqlBuilder.append("where ps.uoi_id = pol.project_id and pol.state_id is not null");
		OVERDUE_TASKS_QUERY = sqlBuilder.toString();
		sqlBuilder.delete(0, sqlBuilder.length());
	}
	
	private static final String INSERT_OVERDUE_PROJECT_STATEMENT =
		// PROJECT_OVERDUE_LOGS
		"INSERT INTO PROJECT_OVERDUE_LOGS (PROJECT_ID) VALUES (?)";

	private static final String INSERT_OVERDUE_PROJECT_TASK_STATEMENT =
		// PROJECT_OVERDUE_LOGS
		"INSERT INTO PROJECT_OVERDUE_LOGS (PROJECT_ID, STATE_ID) VALUES (?, ?)";
	
	/**
	 * Deletes project-level log rows (null state id) whose project now has no due date or one on
	 * or after the bound date. Task-level rows are handled by the next query.
	 */
	private static final String REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG =
		// PROJECT_OVERDUE_LOGS, PROJECTS
		"delete from project_overdue_logs\n" +
		"where state_id is null and project_id in\n" +
		"(select uoi_id from projects where (due_date is null OR due_date >= ?))";
	
	private static final String ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY;
	/**
	 * Selects logged task entries whose state is now due on or after the bound date or has been
	 * completed, minus each project's current state pair. An entry for a state that is still
	 * current therefore stays in the log even when it is on time.
	 */
	static 
	{
		final StringBuilder sqlBuilder = new StringBuilder(4096);
		sqlBuilder.append("select pol.project_id, ps.state_id\n");
		sqlBuilder.append("from project_overdue_logs pol, project_states ps\n");
		sqlBuilder.append("where pol.state_id is not null\n");
		sqlBuilder.append("and pol.project_id = ps.uoi_id\n");
		sqlBuilder.append("and pol.state_id = ps.state_id\n");
		sqlBuilder.append("and (ps.due_date >= ? OR ps.completed_date is not null)\n");
		if (DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("MINUS\n");
		}
		else if (DatabaseConfiguration.DatabaseType.Postgresql.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else if (DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE))
		{
			sqlBuilder.append("except\n");
		}
		else
		{
			log.warn("Unexpected DB type");
			sqlBuilder.append("MINUS\n");
		}
		sqlBuilder.append("select uoi_id, current_state_id\n");
		sqlBuilder.append("from projects\n");
		sqlBuilder.append("where current_state_id is not null");
		ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY = sqlBuilder.toString();
	}
	
	private static final String REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT =
		// PROJECT_OVERDUE_LOGS
		"delete from project_overdue_logs\n" +
		"where project_id = ? and state_id = ?";
	
	/**
	 * Only static helpers are offered, so instances are not created.
	 */
	private DueDateTaskHelper()
	{
	}
	
	/**
	 * Returns one entry per newly overdue project, with a null task name and state id 0; that zero
	 * makes logOverdueProjects use the project-only insert. The query excludes null due dates, so
	 * the timestamp read below always has a value to copy into a java.util.Date.
	 */
	protected static List<DueDateInfo> retrieveOverdueProjects(final StorageContext context) 
		throws BaseTeamsException
	{
		final List<DueDateInfo> overdueList = new ArrayList<DueDateInfo>();
		final Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			if (log.isDebugEnabled()) log.debug("Executing SQL " + OVERDUE_PROJECTS_QUERY);
			stmt = conn.prepareStatement(OVERDUE_PROJECTS_QUERY);
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			DueDateInfo ddi;
			final boolean debug = log.isDebugEnabled();
			while (rs.next())
			{
				ddi = new DueDateInfo(rs.getString(1), new java.util.Date(rs.getTimestamp(2).getTime()), null, 0);
				overdueList.add(ddi);
				if (debug) log.debug("Found due date " + ddi);
			}
		} 
		catch (SQLException sqlexp) 
		{
			throw new BaseTeamsException("message.error.common.database.error",
				"DB error: " + sqlexp, sqlexp);
		} 
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		return overdueList;
	}

	/**
	 * Returns newly overdue current tasks, each carrying the task name and state id from its
	 * PROJECT_STATES row. One date instance binds both placeholders, so a task counts when its due
	 * date is before now and it was not completed by now.
	 */
	protected static List<DueDateInfo> retrieveOverdueProjectTasks(final StorageContext context) 
		throws BaseTeamsException
	{
		final List<DueDateInfo> overdueList = new ArrayList<DueDateInfo>();
		final Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			if (log.isDebugEnabled()) log.debug("Executing SQL " + OVERDUE_TASKS_QUERY);
			stmt = conn.prepareStatement(OVERDUE_TASKS_QUERY);
			final java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
			stmt.setDate(1, d);
			stmt.setDate(2, d);
			rs = stmt.executeQuery();
			DueDateInfo ddi;
			final boolean debug = log.isDebugEnabled();
			while (rs.next())
			{
				ddi = new DueDateInfo(rs.getString(1), new java.util.Date(rs.getTimestamp(2).getTime()), 
					rs.getString(3), rs.getInt(4));
				overdueList.add(ddi);
				if (debug) log.debug("Found due date " + ddi);
			}
		} 
		catch (SQLException sqlexp) 
		{
			throw new BaseTeamsException("message.error.common.database.error",
				"DB error: " + sqlexp, sqlexp);
		} 
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		return overdueList;
	}

	protected static void logOverdueProjects(final List<DueDateInfo> overdueList,
		final StorageContext context) throws BaseTeamsException
	{
		// A null or empty list returns before any statement is prepared.
		if (overdueList == null || overdueList.isEmpty()) return;
		final Connection conn = context.getJDBCConnection();
		// One batched statement per insert form, prepared on first use
		PreparedStatement projectStmt = null;
		PreparedStatement taskStmt = null;
		try 
		{
			int batchCount = 0;
			final boolean debug = log.isDebugEnabled();
			for (DueDateInfo info : overdueList)
			{
				if (debug) log.debug("Processing due date " + info);
				final String projectId = info.getProjectId();
				// A positive state id writes PROJECT_ID with STATE_ID. Zero or below writes a
				// project-level row with a null state id, which is the form the project query and
				// the first cleanup statement look for.
				if (info.getStateId() > 0)
				{
					final int stateId = info.getStateId();
					if (taskStmt == null) taskStmt = conn.prepareStatement(INSERT_OVERDUE_PROJECT_TASK_STATEMENT);
					taskStmt.setString(1, projectId);
					taskStmt.setInt(2, stateId);
					taskStmt.addBatch();
				}
				else
				{
					if (projectStmt == null) projectStmt = conn.prepareStatement(INSERT_OVERDUE_PROJECT_STATEMENT);
					projectStmt.setString(1, projectId);
					projectStmt.addBatch();
				}
				// The count covers both statements together, and each flush executes whatever
				// either one holds. With a batch size of 100 and 250 entries, batches run after
				// entries 100 and 200, and the last 50 run after the loop.
				batchCount++;
				if (batchCount >= DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
				{
					if (log.isDebugEnabled()) log.debug("Executing batch update of " + batchCount + " statements...");
					if (projectStmt != null) projectStmt.executeBatch();
					if (taskStmt != null) taskStmt.executeBatch();
					batchCount = 0;
				}
			}
			// Executes whatever either statement has gathered since the last flush.
			if (batchCount >= 0)
			{
				if (log.isDebugEnabled()) log.debug("Executing batch update of " + batchCount + " statements...");
				if (projectStmt != null) projectStmt.executeBatch();
				if (taskStmt != null) taskStmt.executeBatch();
			}
		} 
		catch (SQLException sqlexp) 
		{
			throw new BaseTeamsException("message.error.common.database.error",
				"DB error: " + sqlexp, sqlexp);
		} 
		finally
		{
			JDBCUtil.closeStatementWithoutSQLException(projectStmt);
			JDBCUtil.closeStatementWithoutSQLException(taskStmt);
		}
	}
	
	/**
	 * Cleans the log in two passes against one date. First a single delete removes on-time
	 * project-level rows. Then a query finds task-level entries to drop, and they are fed row by
	 * row into a batched delete keyed on project and state id.
	 */
	protected static void updateOverdueLogs(final StorageContext context)
			throws BaseTeamsException {
		final Connection conn = context.getJDBCConnection();
		PreparedStatement removeOnTimeProjStatement = null;
		PreparedStatement selectRowsStatement = null;
		PreparedStatement deleteRowsStatement = null;
		ResultSet rs = null;
		final boolean debug = log.isDebugEnabled();
		try {
			final java.sql.Date now = new java.sql.Date(System
					.currentTimeMillis());
			if (debug) {
				log.debug("Executing statement " + REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG);
			}
			removeOnTimeProjStatement = conn
					.prepareStatement(REMOVE_ON_TIME_PROJECTS_FROM_OVERDUE_LOG);
			removeOnTimeProjStatement.setDate(1, now);
			int rows = removeOnTimeProjStatement.executeUpdate();
			if (debug) {
				log.debug("Deleted " + rows + " rows.");
			}
			if (debug) {
				log.debug("Executing statement " + ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY);
			}
			selectRowsStatement = conn
					.prepareStatement(ON_TIME_PROJECT_TASKS_FROM_OVERDUE_LOG_QUERY);
			selectRowsStatement.setDate(1, now);
			rs = selectRowsStatement.executeQuery();
			int batchCount = 0;
			while (rs.next()) {
				final String projectId = rs.getString(1);
				final long stateId = rs.getLong(2);
				// The delete is prepared only when the first row arrives, so an empty result
				// prepares nothing.
				if (deleteRowsStatement == null) {
					deleteRowsStatement = conn
							.prepareStatement(REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT);
					if (debug) {
						log.debug("Deleting entries with statement "
								+ REMOVE_PROJECT_OVERDUE_LOG_ENRY_STATEMENT);
					}
				}
				if (debug) {
					log.debug("Executing delete with project id " + projectId
							+ " and state id " + stateId);
				}
				deleteRowsStatement.setString(1, projectId);
				deleteRowsStatement.setLong(2, stateId);
				deleteRowsStatement.addBatch();
				batchCount++;
				if (batchCount >= DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
					log.debug("Executing batch...");
					deleteRowsStatement.executeBatch();
					batchCount = 0;
				}
			}
			// The delete is prepared before its first addBatch, so it is non-null whenever the
			// remainder is above zero.
			if (batchCount > 0) {
				log.debug("Executing batch...");
				deleteRowsStatement.executeBatch();
			}
		} catch (SQLException sqlexp) {
			throw new BaseTeamsException("message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(removeOnTimeProjStatement);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(selectRowsStatement, rs);
			JDBCUtil.closeStatementWithoutSQLException(deleteRowsStatement);
		}
	}
}
