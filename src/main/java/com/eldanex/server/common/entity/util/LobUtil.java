package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.DatabaseConfiguration;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * Database clob utilities.
 */
public class LobUtil
{

	/**
	 * Private.
	 */
	private LobUtil()
	{
	}

	/**
	 * Set blob.
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setBlobAtColumn(Connection connection, PreparedStatement ps, int columnIndex, byte [] value) throws BaseTeamsException
	{
		// The stream wraps the caller's array directly, so the array should not change until the
		// statement has executed.
		ByteArrayInputStream inStream = new ByteArrayInputStream(value);
		try
		{
			// The declared length is the full array length, so a zero-length array binds an empty
			// value; a null array fails one line earlier, before the try.
			ps.setBinaryStream(columnIndex, inStream, value.length);
		}
		catch (SQLException e)
		{
			// Any driver failure is rethrown as BaseTeamsException under the common database-error
			// key, with the SQLException kept as the cause.
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}	
	}

	/**
	 * Set the value for the clob column.
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setClobAtColumn(Connection connection, PreparedStatement ps, int columnIndex, String value) throws BaseTeamsException
	{
		// getBytes() with no argument encodes with the platform default charset, so the stored
		// bytes depend on the JVM's settings. For UTF-8 bytes use setUtf8ClobAtColumn.
		ByteArrayInputStream stream = new ByteArrayInputStream(value.getBytes());
		try
		{
			// available() on a fresh ByteArrayInputStream is the whole byte count, which for
			// multi-byte text can exceed value.length().
			ps.setBinaryStream(columnIndex, stream, stream.available());
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}
	}

	/**
	 * Set the value for the clob column as a string.
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setClobAsString(Connection connection, PreparedStatement ps, int columnIndex, String value) throws BaseTeamsException
	{
		try
		{
			// The driver converts the characters itself; no byte encoding is done here.
			ps.setString(columnIndex, value);
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}
	}

	/**
	 * Set the value for the blob column as a byte array
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setBlobAsByte(Connection connection, PreparedStatement ps, int columnIndex, byte [] value) throws BaseTeamsException
	{
		try
		{
			// The whole array is bound in one call, with no stream and no explicit length.
			ps.setBytes(columnIndex, value);
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}
	}

	/**
	 * Convert string to byte array via UTF-8 and set clob value.  This would be used instead of
	 * setBinaryStream under the following conditions (if using UTF-8 encoding internally):
	 * (NOTE: to test if NLS_CHARACTERSET is set for UTF-8, run and check for value:
	 *
	 *  select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_CHARACTERSET'
	 *
	 * 1) The NLS for the character set is different than the database default character set.
	 * 2) The data has multi-byte characters (such as the ö character)
	 * 3) To preserve said multi-byte characters (possibly in 3 bytes).
	 *
	 * Otherwise, we can just do this: ps.setBinaryStream(columnIndex, stream, (int)stream.available());
	 * 
	 * This is also used for SQL Server.
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setUtf8ClobAtColumn(Connection connection, PreparedStatement ps, int columnIndex, String value) throws BaseTeamsException
	{
		try
		{
			// The explicit UTF-8 encoding makes the bytes independent of the JVM default charset.
			// For example, "ö" becomes 2 bytes, so the length passed below is in bytes, not
			// characters.
			ByteArrayInputStream stream = new ByteArrayInputStream(value.getBytes("UTF-8"));
			// The length comes from the stream, which covers the full encoded array because it has
			// not been read yet.
			ps.setBinaryStream(columnIndex, stream, stream.available());
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by the JVM, so this branch is kept only to satisfy the
			// checked exception.
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set BLOB data: " + e, e);
		}
	}

	/**
	 * Set xml document clob at column.
	 * @param connection The connection
	 * @param ps The prepared statement
	 * @param columnIndex The index of the column whose value to set
	 * @param value The value to set
	 * @throws BaseTeamsException 
	 */
	public static void setXmlDocumentClob(Connection connection, PreparedStatement ps, int columnIndex, String value) throws BaseTeamsException
	{
		//Objects like XMLDocument store XML using UTF-8.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
		{
			// SQL Server and HANA both take the XML as a UTF-8 byte stream.
			LobUtil.setUtf8ClobAtColumn(connection, ps, columnIndex, value);
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
		{
			// Oracle goes through a temporary CLOB built on the unwrapped OracleConnection.
			OracleUtil.insertXML(connection, ps, columnIndex, value);
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
		{
			LobUtil.setUtf8ClobAtColumn(connection, ps, columnIndex, value);
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
		{
			// If DB_TYPE matches none of these branches, nothing is bound and no error is raised.
			try
			{
				// The SQLXML object comes from the same connection that prepared the statement.
				SQLXML sqlxml = connection.createSQLXML();
				sqlxml.setString(value);
				ps.setSQLXML(columnIndex, sqlxml);
			}
			catch (SQLException e)
			{
				throw new BaseTeamsException("message.error.common.database.error",
						"Unable to set CLOB data: " + e, e);
			}
		}

	}
	
}
