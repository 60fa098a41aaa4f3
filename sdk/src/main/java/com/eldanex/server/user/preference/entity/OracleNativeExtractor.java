package com.eldanex.server.user.preference.entity;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives the driver's own connection behind a pooled (application server) connection, as Oracle's
 * XMLType and LOB helpers need it.
 */
public class OracleNativeExtractor
{
	/**
	 * The Oracle connection the given one wraps; the given one itself when it wraps none.
	 */
	public Connection getNativeConnection(Connection connection) throws SQLException
	{
		if (connection != null && !(connection instanceof oracle.jdbc.OracleConnection)
				&& connection.isWrapperFor(oracle.jdbc.OracleConnection.class))
		{
			return connection.unwrap(oracle.jdbc.OracleConnection.class);
		}
		return connection;
	}
}
