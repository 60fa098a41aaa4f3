/*
 * Copies the members of a stored user set into a newly numbered view and describes that view to
 * the legacy caller. executeTask first draws a new view id from a sequence. It then reads the
 * set's name, update date and member count. Finally it runs a dialect-specific insert-select that
 * copies the set_elements rows into view_elements, numbers them 1..n in position order and tags
 * them with the view id and the caller's session id. All the work uses the one JDBC connection
 * from the request's storage context, which is not closed here; only the statements and the result
 * set are.
 */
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
 * Prepares a 1.x set for viewing. The set elements are copied to a new 1.X
 * view and a ViewInfo record describing the view is returned.
 * 
 */
public final class LegacyPrepareSetForViewTask extends TeamsTask<ViewInfo>
{
    private static final Log log = LogFactory
            .getLog(LegacyPrepareSetForViewTask.class);
    /**
     * Columns are read by index below (1 name, 2 update_dt, 3 member_count), so the order of the
     * select list must stay as it is.
     */
    private static final String SET_INFO_SQL = "select name, update_dt, member_count from user_sets where id = ?";

    /**
     * Bound as the single ? parameter in both the set info query and the view insert.
     */
    private Long _setId;

    /**
     * Construct the instance
     * 
     * @param setId
     *            the identifier for the set.
     */
    public LegacyPrepareSetForViewTask(Long setId)
    {
        _setId = setId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<ViewInfo> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        boolean debug = log.isDebugEnabled();

        if (debug)
        {
            log.debug("Processing set " + _setId);
        }

        Connection c = request.getStorageContext().getJDBCConnection();
        PreparedStatement setInfoStatement = null;
        ResultSet infoRs = null;

        PreparedStatement viewStatement = null;
        ViewInfo info;

        try
        {
            // step 1 get the new view id
            log.debug("Getting view id...");
            // The view id is taken before the set is looked up, so a request for a missing set
            // still consumes a sequence value.
            long viewId = SequenceUtil.getNextValueInSequence("SEARCH_SEQ", c);
            if (debug)
            {
                log.debug("New view id is " + viewId);
            }

            // step 2 get the set info
            log.debug("Getting set info...");
            setInfoStatement = c.prepareStatement(SET_INFO_SQL);
            setInfoStatement.setLong(1, _setId);
            infoRs = setInfoStatement.executeQuery();
            // No row means there is no such set. This exception is not a SQLException, so it
            // passes through the catch below unchanged, while finally still closes the statement
            // and the result set.
            if (!infoRs.next())
            {
                throw new BaseTeamsException("ComponentMsg524292",
                        "No set found with id " + _setId);
            }

            // ViewInfo gets an empty status, the formatted update date from column 2, the view id
            // narrowed to int, the member count from column 3 and the name from column 1.
            info = new ViewInfo(new StatMsg(null, 0), LegacyDateUtil
                    .formatDate(infoRs.getTimestamp(2)), (int) viewId, infoRs
                    .getInt(3), infoRs.getString(1));

            // step 3 copy the set elements into the view
            String viewSql = buildViewSql(viewId, session.getId());

            if (debug)
            {
                log.debug("Built view info " + info);
                log.debug("Inserting view rows with SQL " + viewSql);
            }

            // The view id and session id are already written into the SQL text as numbers; only
            // the set id is bound here.
            viewStatement = c.prepareStatement(viewSql);
            viewStatement.setLong(1, _setId);

            int rows = viewStatement.executeUpdate();

            // A difference between the inserted rows and the stored member_count is only logged.
            // The ViewInfo is still returned with the stored count.
            if (rows != info.getMemberCount())
            {
                log.warn("Inserted am unexpected number of rows: " + rows
                        + " - was expecting " + info.getMemberCount());
            }

            if (debug)
            {
                log.debug("Inserted " + rows + " rows.");
            }

        }
        catch (SQLException e)
        {
            // Any SQLException from the steps above is rethrown as a BaseTeamsException, with the
            // original exception kept as the cause.
            throw new BaseTeamsException("message.error.default",
                    "database error", e);

        }
        finally
        {
            // Close prepared statement and result set
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(
                    setInfoStatement, infoRs);

            // Close prepared statement
            JDBCUtil.closeStatementWithoutSQLException(viewStatement);
        }

        TaskResult<ViewInfo> result = new TaskResult<ViewInfo>();
        result.setResultObject(info);
        log.trace("<<executeTask()");

        return result;
    }

    private String buildViewSql(long viewId, int sessionId)
    {
        String sql = null;

        // The builder is chosen from the global database type; only the Oracle and SQL Server
        // branches produce SQL.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
        {
            sql = buildOracleViewSql(viewId, sessionId);
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
        {
            sql = buildSqlServerViewSql(viewId, sessionId);
        }

        return sql;

    }

    /**
     * Row_Number over position numbers the set's elements from 1, so positions 10, 20, 30 become
     * view positions 1, 2, 3. The derived column is aliased rownum so the select list text matches
     * the Oracle form.
     */
    private String buildSqlServerViewSql(long viewId, int sessionId)
    {
        StringBuilder buf = new StringBuilder(255);
        buf.append("insert into view_elements (view_id, element_id, position, session_id) ");
        buf.append("select ").append(viewId).append(',');

        buf.append(" element_id, rownum, ").append(sessionId).append('\n');
        buf
                .append(
                        "from (select element_id, Row_Number() Over (Order By position) as rownum, position ")
                .append("from set_elements where set_id = ?) A order by position");

        return buf.toString();
    }

    /**
     * Oracle assigns rownum as rows leave the inner query, which is already sorted by position, so
     * the rows get 1..n in position order. Sorting in the outer query instead would number the
     * rows before they are sorted.
     */
    private String buildOracleViewSql(long viewId, int sessionId)
    {
        StringBuilder buf = new StringBuilder(255);
        buf
                .append("insert into view_elements (view_id, element_id, position, session_id)\n");
        buf.append("select ").append(viewId).append(',');

        buf.append(" element_id, rownum, ").append(sessionId).append('\n');
        buf
                .append(
                        "from (select element_id from set_elements where set_id = ? order by position)");

        return buf.toString();

    }

}
