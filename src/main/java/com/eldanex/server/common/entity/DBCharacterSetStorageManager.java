package com.eldanex.server.common.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class identifies the character set (UTF16, UTF8, ANSI_1 or ANSI_2) of 
 * database server in order to ensure the retrieved data from the database 
 * server is represented in appropriate character set.
 * 
 */
public final class DBCharacterSetStorageManager implements
		TeamsStorageManager 
{
    private static final Log        log = LogFactory.getLog(DBCharacterSetStorageManager.class);
    
    /**
     * Oracle reports the database-wide character set; AL16UTF16 maps to UTF16, AL32UTF8 or UTF8 to
     * UTF8, and anything else to ANSI_1.
     */
    private static final String GET_DATABASE_CHARACTER_SET_ORACLE = "select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET'";
    /**
     * SQL Server is judged by the TEXT_CONTENT column of object_stacks rather than a server
     * setting, and the name comparison is case-sensitive on a case-sensitive collation.
     */
    private static final String GET_DATABASE_CHARACTER_SET_SQLSERVER = "select character_set_name from information_schema.columns where table_name = 'object_stacks' and column_name = 'TEXT_CONTENT'";
    private static final String GET_DATABASE_CHARACTER_SET_POSTGRESQL = "show SERVER_ENCODING";
	private static final  DBCharacterSetStorageManager    _instance = new DBCharacterSetStorageManager();
	/**
	 * Shared cache of the mapped result; stays null until a lookup succeeds for a recognised
	 * DB_TYPE, so an unknown type repeats the lookup on every call.
	 */
	private static String outputCharacterSet;

	private DBCharacterSetStorageManager()
	{

	}

	/**
	 * Returns a DBCharacterSetStorageManager instance.
	 * 
	 * @return DBCharacterSetStorageManager - the DBCharacterSetStorageManager instance.
	 */
	public static final DBCharacterSetStorageManager getInstance() 
	{
		return _instance;
	}
	
	
	/**
	 * This method identifies the character set (UTF16, UTF8, ANSI_1 or ANSI_2) of 
	 * corresponding database server on which eManage Teams is deployed.
	 * The result is cached after the first lookup.
	 * 
	 * @param context StorageContext instance.
	 * @return String Character set.
	 */
	public static final String identifyDBCharacterSetType(StorageContext context) 
										throws BaseTeamsException 
	{
		log.trace(">>identifyDBCharacterSetType()");
		Statement stmt = null;

		String _dbCharacterSet = null;

		// The check and the later assignment are not synchronized, so concurrent first calls may
		// each query the database; all of them write the same value.
		if(null==outputCharacterSet)
		{
			String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON",
					"SERVER", "DB_TYPE");
			// As in DatabaseConfiguration, the JVM property is consulted only when the setting is absent.
			if (dbType == null)
				dbType = System.getProperty("DB_TYPE");

			try 
			{
				stmt = context.getJDBCConnection().createStatement();

				// equals is case-sensitive here and dbType must be non-null, otherwise a
				// NullPointerException escapes instead of a BaseTeamsException.
				if (dbType.equals("ORACLE")) 
				{
					ResultSet rs = stmt
							.executeQuery(GET_DATABASE_CHARACTER_SET_ORACLE);

					if (rs.next())
						_dbCharacterSet = rs.getString("value");

					// If the query returns no row, _dbCharacterSet is still null and this throws a
					// NullPointerException rather than falling back to ANSI_1.
					if (_dbCharacterSet.equals("AL16UTF16")) 
					{
						outputCharacterSet = "UTF16";
					} 
					else if (_dbCharacterSet.equals("AL32UTF8")
							|| _dbCharacterSet.equals("UTF8")) 
					{
						outputCharacterSet = "UTF8";
					} 
					else 
					{
						outputCharacterSet = "ANSI_1";
					}
					
				} 
				else if (dbType.equals("SQLSERVER")) 
				{
					String columnType = null;
					ResultSet rs = stmt
							.executeQuery(GET_DATABASE_CHARACTER_SET_SQLSERVER);

					if (rs.next())
						columnType = rs.getString("character_set_name");

					// A missing row leaves columnType null and throws here; any value other than
					// exactly "UNICODE" gives ANSI_2.
					if (columnType.equals("UNICODE")) 
					{
						outputCharacterSet = "UTF16";
					} 
					else 
					{
						outputCharacterSet = "ANSI_2";
					}
				}
				else if(dbType.equalsIgnoreCase("POSTGRESQL")) 
				{
					// SHOW returns a single unnamed column, hence reading by index 1.
					ResultSet rs = stmt.executeQuery(GET_DATABASE_CHARACTER_SET_POSTGRESQL);
					if(rs.next())
						_dbCharacterSet = rs.getString(1);
					
					if (_dbCharacterSet.equals("UTF8")) 
					{
						outputCharacterSet = "UTF8";
					} 
					else 
					{
						outputCharacterSet = "ANSI_1";
					}
				}

			} 
			catch (SQLException sqle) 
			{
				throw new BaseTeamsException("message.error.common.database.error",
						"SQL exception in identifyDBCharacterSetType", sqle);
			} 
			finally 
			{
				// The ResultSet is never closed explicitly; it is expected to be released when its
				// statement is closed.
				JDBCUtil.closeStatementWithoutSQLException(stmt);
			}
		}

		// Null when DB_TYPE matched none of the three branches.
		return outputCharacterSet;
	}
	

	/**
	 * Looks up one column's encoding, uncached, using the caller's connection; the connection is
	 * left open and only the statement is closed.
	 */
	public static final String getSQLSerfverDBColumnCharactersetType(Connection connection,
			String tableName,String columnName) throws BaseTeamsException 
	{
		log.trace(">>getSQLSerfverDBColumnCharactersetType()");
		String characterSet = null;
		final String GET_DB_COLUMN_CHARACTER_SET_SQLSERVER = "select character_set_name "
												+ "from information_schema.columns "
												+ "where table_name = ? and column_name = ?";
		PreparedStatement stmt = null;

		try {
			stmt = connection.prepareStatement(GET_DB_COLUMN_CHARACTER_SET_SQLSERVER);
			String columnType = null;
			stmt.setString(1, tableName);
			stmt.setString(2, columnName);
			ResultSet rs = stmt.executeQuery();

			// With no matching table or column, columnType stays null and the equals call below
			// throws a NullPointerException.
			if (rs.next())
				columnType = rs.getString("character_set_name");

			// it can be either UTF16 or ANSI_2 as in sqlserver 
			// we have only two encodings - unicode and ascii.
			if (columnType.equals("UNICODE")) {
				characterSet = "UTF16";
			} else {
				characterSet = "ANSI_2";
			}

		}catch (SQLException sqle) {
			throw new BaseTeamsException("message.error.common.database.error",
					"SQL exception in identifyDBCOlumnCharacterSetType", sqle);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(stmt);
		}
		
		log.trace("<<getSQLSerfverDBColumnCharactersetType()");
		return characterSet;
	}
}
