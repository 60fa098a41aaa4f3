/*
 * Binds large values to PreparedStatement parameters as binary streams and wraps SQLException in a
 * database-error BaseTeamsException. setXmlDocumentClob picks the binding by the configured
 * database type: SQL Server uses the stream path here, and any other type goes through
 * OracleUtil's temporary CLOB.
 */
package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.DatabaseConfiguration;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LobUtil {
    private LobUtil() {
    }

    public static void setBlobAtColumn(Connection connection, PreparedStatement ps, int columnIndex, byte[] value)
            throws BaseTeamsException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(value);
        try {
            // The stream length passed is the array length, so the driver reads the whole array.
            ps.setBinaryStream(columnIndex, inStream, value.length);
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Unable to set BLOB data: " + e, e);
        }
    }

    public static void setClobAtColumn(Connection connection, PreparedStatement ps, int columnIndex, String value)
            throws BaseTeamsException {
        value.length();
        // getBytes encodes the string with the platform default charset, and available() on a
        // fresh ByteArrayInputStream equals that byte count.
        ByteArrayInputStream stream = new ByteArrayInputStream(value.getBytes());
        try {
            ps.setBinaryStream(columnIndex, stream, stream.available());
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Unable to set BLOB data: " + e, e);
        }
    }

    public static void setXmlDocumentClob(Connection connection, PreparedStatement ps, int columnIndex, String value)
            throws BaseTeamsException {
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            setClobAtColumn(connection, ps, columnIndex, value);
        } else {
            OracleUtil.insertXML(connection, ps, columnIndex, value);
        }
    }

}
