/*
 * Answers whether the configured database stores text as Unicode, as a Boolean task result.
 * executeTask picks a branch on the static DatabaseConfiguration.DB_TYPE: PostgreSQL and Oracle
 * are asked for their encoding through queryString on the request's JDBC connection, and every
 * other type is answered true without a query. No parameters are checked, so the task needs only a
 * request with a storage context.
 */
package com.eldanex.server.system.task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * Tells whether the database stores text as Unicode: PostgreSQL with UTF8 server encoding, Oracle
 * with a UTF8/AL32UTF8 character set; SQL Server and HANA keep text in Unicode (N) types.
 */
public class RetrieveIsUnicodeDatabaseTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(RetrieveIsUnicodeDatabaseTask.class);

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveIsUnicodeDatabaseTask.executeTask");
		boolean unicode;
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
		{
			String encoding = queryString(request, "SHOW server_encoding");
			// Hyphens are dropped before the case-insensitive compare, so "UTF8", "utf8" and
			// "UTF-8" all give true; a null from an empty result gives false.
			unicode = encoding != null && encoding.replace("-", "").equalsIgnoreCase("UTF8");
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
		{
			String charset = queryString(request, "SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'");
			// A substring test on the upper-cased value, so any character set name containing UTF8
			// gives true; any other value, or no row, gives false.
			unicode = charset != null && charset.toUpperCase().contains("UTF8");
		}
		else
		{
			// Reached for every type other than PostgreSQL and Oracle; no database query is made.
			unicode = true;
		}
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(Boolean.valueOf(unicode));
		log.debug("<<<RetrieveIsUnicodeDatabaseTask.executeTask: " + unicode);
		return taskResult;
	}

	private String queryString(TaskRequest request, String sql) throws BaseTeamsException
	{
		Connection connection = request.getStorageContext().getJDBCConnection();
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			// Only the first column of the first row is read; an empty result gives null, which
			// both branches above turn into false.
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e)
		{
			// Any SQLException, from creating the statement, running the query or reading the row,
			// is rethrown as a BaseTeamsException with a message key and the driver's message.
			throw new BaseTeamsException("message.error.system.unable-to-read-database-encoding", "Unable to read the database character set: " + e.getMessage(), e);
		}
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// no parameters
	}
}
