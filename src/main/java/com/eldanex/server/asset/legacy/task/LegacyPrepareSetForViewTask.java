package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.ViewInfo;

/**
 * <p>
 * Prepares processing for the specified set in the legacy API.
 * This task returns a {@link ViewInfo} object for legacy SearchResults that are processable.
 * <p>
 * <em>This operation is a pre-processor to perform work in the legacy syntax and
 * is not portable to the new API.</em>
 * <p>
 * Processing creates a database view of the set by recording the elements
 * and their positions in the set's order.
 */
public final class LegacyPrepareSetForViewTask extends TeamsTask<ViewInfo> {
	
	private static final Log log = LogFactory.getLog(LegacyPrepareSetForViewTask.class);
	
	/**
	 * The columns are read by index below: 1 is name, 2 is update_dt, 3 is member_count.
	 */
	private static final String SET_INFO_SQL = "select name, update_dt, member_count from user_sets where id = ?";
	
	private Long _setId;
	
	public LegacyPrepareSetForViewTask(Long setId){
		_setId = setId;
	}
	
	

	/*
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ViewInfo> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		boolean debug = log.isDebugEnabled();
		if (debug){
			log.debug("Processing set " + _setId);
		}
		
		Connection c = request.getStorageContext().getJDBCConnection();

		PreparedStatement setInfoStatement = null;
		ResultSet infoRs = null;
		PreparedStatement viewStatement = null;
		
		ViewInfo info;
		try {
			//
			//Generate the new view id.
			//
			log.debug("Getting view id...");
			// The view id is drawn from the sequence before the set is looked up, so a missing set
			// still uses up one value.
			long viewId = SequenceUtil.getNextValueInSequence("SEARCH_SEQ", c);
			if (debug){
				log.debug("New view id is " + viewId);
			}
			
			
			//
			//Get the metadata for the set.
			//
			log.debug("Getting set info...");
			setInfoStatement = c.prepareStatement(SET_INFO_SQL);
			setInfoStatement.setLong(1, _setId);
			infoRs = setInfoStatement.executeQuery();
			// An unknown set id stops the task before any view rows are inserted.
			if (! infoRs.next()){
				throw new BaseTeamsException("ComponentMsg524292","No set found with id " + _setId);
			}
					
			//
			//Construct the transient info entity.
			//
			info = new ViewInfo(new StatMsg(null,0), LegacyDateUtil.formatDate(infoRs.getTimestamp(2)),(int)viewId,infoRs.getInt(3),infoRs.getString(1));
			
			//
			//Populate the table with the correct entity ids.
			//
			String viewSql = buildViewSql(viewId,session.getId());
			if (debug){
				log.debug("Built view info " + info);
				log.debug("Inserting view rows with SQL " + viewSql);
			}
			
			
			// viewId and sessionId are numeric values written into the SQL text. Only the set id
			// is bound as a parameter.
			viewStatement = c.prepareStatement(viewSql);
			viewStatement.setLong(1,_setId);
			int rows = viewStatement.executeUpdate();
			// A count mismatch is only logged. The inserted rows remain and the view info still
			// reports member_count.
			if (rows != info.getMemberCount()){
				log.warn("Inserted am unexpected number of rows: " + rows + " - was expecting " + info.getMemberCount());
			}
			
			if (debug){
				log.debug("Inserted " + rows + " rows.");
			}
			
			
		} catch (SQLException e) {
			// All JDBC failures surface as one generic Teams exception, with the cause attached.
			throw new BaseTeamsException("message.error.default","database error",e);
		}finally{
			// Both statements are closed in finally on every path, including the missing-set
			// exception.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(setInfoStatement,infoRs);
			JDBCUtil.closeStatementWithoutSQLException(viewStatement);
		}
		
		TaskResult<ViewInfo> result = new TaskResult<ViewInfo>();
		result.setResultObject(info);
		log.trace("<<executeTask()");
		return result;
	}



	/**
	 * 
	 * @param viewId  The id of the view the element information is being generated for.
	 * @param sessionId	The id of the session that populated this view - note that the same user
	 *  		 		  can have multiple simultaneous sessions - this id is the session unique id. 
	 * @return the SQL 
	 */
	private String buildViewSql(long viewId, int sessionId) {
		String sql = null;
		
		// Any other database type leaves sql null.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle){
			sql = buildOracleViewSql(viewId,sessionId);
		}else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)	{
			sql = buildSqlServerViewSql(viewId,sessionId);
		}else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql){
			sql = buildPostgresqlViewSql(viewId,sessionId);
		}
		
		return sql;
	}


	
	
	
	/**Constructs the SQL Server SQL, the valid SQL Server rownum is Row_Number() Over (Order By position). 
	 * 
	 * @param viewId
	 * @param sessionId
	 * @return
	 */
	private String buildSqlServerViewSql(long viewId, int sessionId) {
		// Positions are renumbered from 1 in set order. For example, stored positions 10, 20, 30
		// become 1, 2, 3.
		StringBuilder buf = new StringBuilder(255);
		buf.append("insert into view_elements (view_id, element_id, position, session_id) select ");
		buf.append(viewId)
			.append(',')
			.append(" element_id, rownum, ")
			.append(sessionId)
			.append("\n")
			.append("from (select element_id, Row_Number() Over (Order By position) as rownum, ")
			.append("position ")
			.append("from set_elements where set_id = ?) A order by position");
		
		return buf.toString();
	}
	


	/**Constructs the Oracle SQL, numbering the ordered set elements with rownum.
	 * @param viewId
	 * @param sessionId
	 * @return
	 */
	private String buildOracleViewSql(long viewId, int sessionId) {
		// Oracle's rownum is applied after the inner ORDER BY, so view positions run 1..n in set
		// order.
		StringBuilder buf = new StringBuilder(255);
		buf.append("insert into view_elements (view_id, element_id, position, session_id)\n");
		buf.append("select ");
		buf.append(viewId)
			.append(',')
			.append(" element_id, rownum, ")
			.append(sessionId)
			.append("\n")
			.append("from (select element_id from set_elements where set_id = ? order by position)");
		return buf.toString();
	}

	/**
	 * 
	 * @param viewId
	 * @param sessionId
	 * @return
	 */
	private String buildPostgresqlViewSql(long viewId, int sessionId) {
		// row_number() over() numbers rows as the ordered subquery delivers them, giving 1..n.
		StringBuilder buf = new StringBuilder(255);
		buf.append("insert into view_elements (view_id, element_id, position, session_id)\n");
		buf.append("select ");
		buf.append(viewId)
			.append(',')
			.append(" se.element_id, row_number() over(), ")
			.append(sessionId)
			.append("\n")
			.append("from (select element_id from set_elements where set_id = ? order by position) se");
		return buf.toString();
	}

	/*
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {

	}

}
