/*
 * Binds XML text to an Oracle statement parameter by writing it into a temporary CLOB created on
 * the Oracle driver's own connection. insertXML calls getCLOB, which needs a native
 * OracleConnection and gets one from extractOracleConnection. That method uses the connection
 * directly or unwraps a pooled wrapper through reflection, and the filled CLOB is then set on the
 * statement. Failures anywhere in that chain reach the caller as one BaseTeamsException.
 */
package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OracleUtil {
    private static final Log LOGGER = LogFactory.getLog(OracleUtil.class);

    /**
     * A wrapper connection is unwrapped by calling its public no-argument getUnderlyingConnection
     * method through reflection. A wrapper lacking that method, or one whose call fails, raises
     * BaseTeamsException.
     */
    public static OracleConnection extractOracleConnection(Connection connection) throws BaseTeamsException {
        LOGGER.trace(">>extractOracleConnection()");
        OracleConnection oc = null;
        if (connection instanceof OracleConnection) {
            LOGGER.debug("No extraction necessary...");
            oc = (OracleConnection) connection;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Attempting to get OracleConnection from connection of type " + connection.getClass().getName());
            }
            try {
                oc = (OracleConnection) MethodUtils.invokeExactMethod(connection, "getUnderlyingConnection", null);
            } catch (NoSuchMethodException e) {
                throw new BaseTeamsException("message.error.default", "Oracle error", e);
            } catch (IllegalAccessException e) {
                throw new BaseTeamsException("message.error.default", "Oracle error", e);
            } catch (InvocationTargetException e) {
                throw new BaseTeamsException("message.error.default", "Oracle error", e);
            }
        }
        LOGGER.trace("<<extractOracleConnection()");
        return oc;
    }

    public static void insertXML(Connection connection, PreparedStatement ps, int columnIndex, String value)
            throws BaseTeamsException {
        try {
            CLOB clob = getCLOB(value, connection);
            ps.setObject(columnIndex, clob);
        } catch (Exception e) {
            throw new BaseTeamsException("message.error.common.database.error", "Unable to set CLOB data: " + e, e);
        }
    }

    /**
     * The CLOB lasts for the session rather than the call, so the statement can still use it after
     * this method returns. The text is written starting at position 1, the first character.
     */
    private static CLOB getCLOB(String xmlData, Connection conn) throws SQLException, IOException, BaseTeamsException {
        CLOB tempClob = null;
        try {
            tempClob = CLOB.createTemporary(extractOracleConnection(conn), true,
                    CLOB.DURATION_SESSION);
            tempClob.open(CLOB.MODE_READWRITE);
            Writer tempClobWriter = tempClob.setCharacterStream(1L);
            tempClobWriter.write(xmlData);
            tempClobWriter.flush();
            tempClobWriter.close();
            // Closing here is what lets the finally block tell success from failure: after this
            // line isOpen is false and the CLOB is kept.
            tempClob.close();
        } finally {
            // only still open if writing failed; release the temporary LOB then
            if (tempClob != null && tempClob.isOpen()) {
                try {
                    tempClob.freeTemporary();
                } catch (SQLException e) {
                }
            }
        }
        return tempClob;
    }

}
