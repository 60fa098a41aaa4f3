/*
 * Runs single SQL statements over a caller-supplied JDBC Connection and turns any SQLException
 * into a BaseTeamsException whose error map carries the SQL text and driver message. The query
 * methods prepare the statement and bind list arguments in order through setBindVariables. Each
 * method then reads its result and, in a finally block, passes its statement and any result set to
 * closeStatementAndResultSetWithoutSQLException, so they are closed on both normal and error
 * paths. The connection itself is never closed here; its lifetime and transaction stay with the
 * caller. The logger is the only shared state.
 */
package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCUtil {
    private static final Log log = LogFactory.getLog(JDBCUtil.class);

    public static void runSqlUpdate(Connection connection, String sql)
            throws BaseTeamsException {
        // A null connection is logged and reported as BaseTeamsException here, whereas the query
        // methods below throw IllegalArgumentException for the same case.
        if (connection == null) {
            throw LogUtils.logException(new BaseTeamsException(
                    "message.error.default", "error: JDBC connection is null"));
        }
        if (log.isDebugEnabled()) {
            log.debug("sql cmd = " + sql);
        }
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            int rowsUpdated = ps.executeUpdate();
            ps.close();
            //we executed sql that doesn't return any rows, so check rowsUpdated value instead
            if (rowsUpdated != 1) {
                Map errorMap = new HashMap();
                errorMap.put("SQL_STRING", sql);
                // Exactly one affected row counts as success, so an update matching 0 rows or 3
                // rows both end here; this is not a SQLException, so it skips the catch below and
                // reaches the caller unlogged, while the finally block still runs.
                throw new BaseTeamsException("message.error.default",
                        "error executing SQL update; " + rowsUpdated + " rows updated",
                        errorMap);
            }
            log.debug("sql result: 1 row updated");
        } catch (SQLException e) {
            Map errorMap = new HashMap();
            errorMap.put("SQL_STRING", sql);
            errorMap.put("SQL_ERROR_MESSAGE", e.getMessage());
            throw LogUtils.logException(
                    new BaseTeamsException("message.error.default", e.getMessage(),
                            errorMap, e));
        } finally {
            closeStatementWithoutSQLException(ps);
        }
    }

    public static long runSqlGetLong(Connection connection, String sql)
            throws BaseTeamsException {
        // Delegates with an empty argument list, so no parameter is bound and the SQL should carry
        // no ? placeholders.
        return runSqlGetLongWithBindVariables(connection, sql, Collections.EMPTY_LIST);
    }

    public static int runSqlGetInt(Connection connection, String sql)
            throws BaseTeamsException {
        // The long result is narrowed by a cast, so a value such as 2147483648 comes back as
        // -2147483648.
        return (int) runSqlGetLongWithBindVariables(connection, sql, Collections.EMPTY_LIST);
    }

    public static long runSqlGetLongWithBindVariables(Connection connection,
                                                      String sql, List argList)
            throws BaseTeamsException {
        if (connection == null)
            throw new IllegalArgumentException("connection cannot be null");
        if (log.isDebugEnabled()) {
            log.debug("sql cmd=  " + sql);
        }
        long longValue = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            setBindVariables(ps, argList);
            rs = ps.executeQuery();
            // Only the first column of the first row is read; further rows are ignored, and an
            // empty result is an error rather than 0.
            boolean wasRowFound = rs.next();
            if (!wasRowFound) {
                Map errorMap = new HashMap();
                errorMap.put("SQL_STRING", sql);
                throw new BaseTeamsException("message.error.default",
                        "error retrieving value from SQL; didn't get a row",
                        errorMap);
            }
            // By JDBC rules a SQL NULL in this column is returned as 0, indistinguishable from a
            // stored zero.
            longValue = rs.getLong(1);
            if (log.isDebugEnabled()) {
                log.debug("sql result= " + longValue);
            }

        } catch (SQLException e) {
            Map errorMap = new HashMap();
            errorMap.put("SQL_STRING",
                    sql);
            errorMap.put("SQL_ERROR_MESSAGE",
                    e.getMessage());
            throw new BaseTeamsException("message.error.default",
                    "caught SQLException and throwing BaseTeamsException",
                    errorMap, e);
        } finally {
            closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        return longValue;
    }

    public static Map<TeamsIdentifier, Long> runSqlGetMapValuesWithBindVariables(Connection connection,
                                                                                 String sql, List argList)
            throws BaseTeamsException {
        // Every argument's string form is pre-seeded with 0, so an id with no matching row still
        // appears; for args [A, B] and a single row (5, A) the result is {A=5, B=0}.
        Map<TeamsIdentifier, Long> assetCountsMap = new HashMap<TeamsIdentifier, Long>();
        for (Object anArg : argList) {
            assetCountsMap.put(new TeamsIdentifier(anArg.toString()), 0L);
        }
        // Checked after seeding, but still before any statement is prepared.
        if (connection == null)
            throw new IllegalArgumentException("connection cannot be null");
        if (log.isDebugEnabled()) {
            log.debug("sql cmd=  " + sql);
        }
        long longValue = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            // The same argList that seeded the keys is bound as the query parameters, so its order
            // must match the placeholders.
            setBindVariables(ps, argList);
            rs = ps.executeQuery();
            // Each row is read as (count, id) from columns 1 and 2; a later row for the same id
            // overwrites the earlier one, and ids absent from the arguments are added as new keys.
            while (rs.next()) {
                longValue = rs.getLong(1);
                String nodeId = rs.getString(2);
                assetCountsMap.put(new TeamsIdentifier(nodeId), longValue);
            }

        } catch (SQLException e) {
            Map errorMap = new HashMap();
            errorMap.put("SQL_STRING", sql);
            errorMap.put("SQL_ERROR_MESSAGE", e.getMessage());
            throw new BaseTeamsException("message.error.default",
                    "caught SQLException and throwing BaseTeamsException",
                    errorMap, e);
        } finally {
            closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        return assetCountsMap;
    }

    private static void setBindVariables(PreparedStatement myPst, List argList)
            throws BaseTeamsException {
        // JDBC parameter indexes start at 1, so jdbcIndex stays one ahead of the list index i and
        // element 0 fills the first placeholder.
        for (int i = 0, jdbcIndex = 1; i < argList.size(); i++, jdbcIndex++) {
            Object o = argList.get(i);
            try {
                myPst.setObject(jdbcIndex, o);
            } catch (SQLException e) {
                throw new BaseTeamsException(
                        "message.error.default",
                        "caught SQLException and throwing BaseTeamsException",
                        e);
            }
            // Non-string arguments are rendered by reflection so their fields appear in the log;
            // this work is done only when debug logging is on.
            if (log.isDebugEnabled()) {
                if (o instanceof String) {
                    log.debug("jdbc arg" + jdbcIndex + " = " + (String) o);
                } else {
                    log.debug("jdbc arg"
                            + jdbcIndex
                            + " = "
                            + ToStringBuilder.reflectionToString(o, CommonToStringStyle.getStyle()));
                }
            }
        }
    }

    /**
     * Used by runSqlUpdate, which opens no ResultSet.
     */
    public static void closeStatementWithoutSQLException(Statement statementToClose) {
        closeStatementAndResultSetWithoutSQLException(statementToClose, null);
    }

    public static void closeStatementAndResultSetWithoutSQLException(Statement statementToClose, ResultSet resultSetToClose) {
        log.trace(">>closeStatementAndResultSetWithoutSQLException()");

        // The result set is closed before its statement, and close failures are only logged, so
        // calling this from a finally block never replaces an exception already propagating.
        if (resultSetToClose != null) {
            try {
                resultSetToClose.close();
            } catch (SQLException e) {
                log.warn("Unable to close result set: " + e, e);
            }
        }

        if (statementToClose != null) {
            try {
                statementToClose.close();
            } catch (SQLException e) {
                log.warn("Unable to close statement: " + e, e);
            }
        }

        log.trace("<<closeStatementAndResultSetWithoutSQLException()");
    }

}
