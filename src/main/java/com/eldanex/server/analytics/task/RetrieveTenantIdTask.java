/*
 * Reads the installation's tenant id with a single JDBC query on the request's storage context and
 * returns it as the task result. Only the first column of the first row is used, and a query that
 * returns no rows gives a null result.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTenantIdTask extends TeamsTask<String> {

	private static final Log log = LogFactory.getLog(RetrieveTenantIdTask.class);
	
	public RetrieveTenantIdTask() {
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {}

	@Override
	protected TaskResult<String> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		String tenantId = null;
		log.trace(">>>ExecuteTask. RetrieveTenantIdTask");
		String query = new String("SELECT TENANT_ID FROM OTMM_TENANT");
		StorageContext storageContext = request.getStorageContext();
		Connection connection;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			connection = storageContext.getJDBCConnection();
			ps = connection.prepareStatement(query);
			rs = ps.executeQuery();
			// With more than one row, the rows after the first are ignored; with no rows, tenantId
			// stays null.
			if (rs != null && rs.next()){
				tenantId = rs.getString(1);
			}
		} catch (SQLException e) {
			// The database error is rethrown with a common message key and the failing SQL text,
			// and the SQLException is kept as the cause.
			throw new BaseTeamsException("message.error.common.database.error", "Failed SQL: "+query, e);
		} finally {
			// Runs on both success and failure to close the statement and result set. Either may
			// still be null if the failure came before it was assigned.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}

		TaskResult<String> result = new TaskResult<String>();
		result.setResultObject(tenantId);
		log.trace("<<<ExecuteTask. RetrieveTenantIdTask");
		return result;
	}

}
