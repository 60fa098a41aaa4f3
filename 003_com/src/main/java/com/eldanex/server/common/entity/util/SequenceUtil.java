/*
 * Fetches the next value of a named database sequence, choosing the mechanism from the configured
 * database type. On Oracle it runs a nextval select through JDBCUtil on the caller's connection.
 * On other types it opens a separate connection from the JNDI data source, delegates to
 * SequenceHelper and closes that connection in a finally block.
 */
package com.eldanex.server.common.entity.util;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.SequenceHelper;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.DatabaseLoginData;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SequenceUtil {

    private static final Log log = LogFactory.getLog(SequenceUtil.class);

    /**
     * Both constants hold the same name, so callers passing either one draw values from a single
     * sequence.
     */
    public static final String IMPORT_JOB_SEQUENCE = "SYS_SEQ";
    public static final String ASSET_ID_SEQUENCE = "SYS_SEQ";
    public static long getNextValueInSequence(String sequenceName,
                                              Connection connection) throws BaseTeamsException {
        log.trace(">>getNextValueInSequence()");

        long next= 0;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            StringBuilder sql= new StringBuilder(50);
            // For the name SYS_SEQ this builds "select SYS_SEQ.nextval from dual", and a missing
            // row surfaces as the BaseTeamsException from runSqlGetLong.
            sql.append("select ").append(sequenceName).append(".nextval from dual");

            next= JDBCUtil.runSqlGetLong(connection, sql.toString());        }
        else {
            // uses its own non-transactional connection rather than the one passed in
            DatabaseLoginCredentials loginData =
                 DatabaseLoginData.getDatabaseLoginData();
            Connection  conn= null;
            try {
                InitialContext ic= new InitialContext();
                DataSource ds= (DataSource) ic.lookup("java:/jdbc/artesiadb-no-tx");
                conn= ds.getConnection(loginData.getUser(), loginData.getPassword());
            } catch (Exception e) {
                throw new BaseTeamsException("message.error.common.internal-processing-error",
                         "Unable to select sequence value: " + e, e);
            }

            try {
                next= SequenceHelper.getNextSqlServerSequenceValue(sequenceName, conn);
            } finally {
                // A close failure is logged, not thrown, so it cannot hide an exception from
                // SequenceHelper.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException se) {
                        log.error("Unable to close connection: " + se, se);
                    }
                }
            }
        }
        log.trace("<<getNextValueInSequence()");
        return next;   }
}
