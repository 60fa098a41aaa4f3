package com.eldanex.server.common.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible for determining the character set type of the underlying database
 * instance.
 *
 */
public final class DBCharacterSetStorageManager implements TeamsStorageManager
{
    private static final Log log = LogFactory.getLog(DBCharacterSetStorageManager.class);

    /**
     * SQL statement to determine the Character Set of Oracle database
     */
    private static final String GET_DATABASE_CHARACTER_SET_ORACLE = "select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET'";

    /**
     * SQL statement to determine the Character Set of SQLServer database
     */
    private static final String GET_DATABASE_CHARACTER_SET_SQLSERVER = "select character_set_name from information_schema.columns where table_name = 'object_stacks' and column_name = 'TEXT_CONTENT'";

    private static final DBCharacterSetStorageManager _instance = new DBCharacterSetStorageManager();

    private DBCharacterSetStorageManager()
    {
    }

    /**
     * Get the singleton instance of this class
     *
     * @return
     */
    public static final DBCharacterSetStorageManager getInstance()
    {
        return _instance;
    }

    /**
     * Static output character set variable which identifies the type of database character set
     */
    static private String outputCharacterSet = null;
    
    /**
     * This method will run the queries to determine the character set of the underlying database
     *
     * @param context Context for this Teams task
     * @return String
     * @throws com.eldanex.common.exception.BaseTeamsException
     *
     */
    public static final String identifyDBCharacterSetType(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>identifyDBCharacterSetType()");
        Statement stmt = null;
        String _dbCharacterSet = null;

        // After the first successful lookup the cached value is returned and the context is not
        // used.
        if (outputCharacterSet == null)
        {
            // As in DatabaseConfiguration, the system property is used when the preference is
            // unset; throws NullPointerException if both are unset. Any type other than ORACLE or
            // SQLSERVER leaves the cache null, so null is returned and the lookup runs again on
            // the next call.
            String dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
            if (dbType == null)
                dbType = System.getProperty("DB_TYPE");

            try
            {

                stmt = context.getJDBCConnection().createStatement();
                if (dbType.equals("ORACLE"))
                {

                    ResultSet rs = stmt.executeQuery(GET_DATABASE_CHARACTER_SET_ORACLE);
                    if (rs.next())
                        _dbCharacterSet = rs.getString("value");

                    // If the query returns no row the value stays null and this line throws
                    // NullPointerException, which the SQLException handler does not catch.
                    if (_dbCharacterSet.equals("AL16UTF16"))
                        outputCharacterSet = "UTF16";
                    else if (_dbCharacterSet.equals("AL32UTF8") || _dbCharacterSet.equals("UTF8"))
                        outputCharacterSet = "UTF8";
                    else
                        outputCharacterSet = "ANSI_1";

                }
                else if (dbType.equals("SQLSERVER"))
                {
                    String columnType = null;
                    ResultSet rs = stmt.executeQuery(GET_DATABASE_CHARACTER_SET_SQLSERVER);
                    if (rs.next())
                        columnType = rs.getString("character_set_name");


                    // A missing object_stacks.TEXT_CONTENT column gives no row and a
                    // NullPointerException here.
                    if (columnType.equals("UNICODE"))
                        outputCharacterSet = "UTF16";
                    else
                        outputCharacterSet = "ANSI_2";
                }

            }
            catch (SQLException sqle)
            {
                throw new BaseTeamsException("message.error.common.database.error", "SQL exception in identifyDBCharacterSetType", sqle);
            }
            finally
            {
                // Closing the statement also closes its result sets; the connection belongs to the
                // context and stays open.
                JDBCUtil.closeStatementWithoutSQLException(stmt);
            }
        }

        // The exit trace is only logged by the other method, so this one logs entry only.
        return outputCharacterSet;
    }

    /**
     * This method will run the query to determine the character set type of a passed in table and column
     *
     * @param connection
     * @param tableName
     * @param columnName
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     *
     */
    public static final String getSQLSerfverDBColumnCharactersetType(Connection connection, String tableName, String columnName) throws BaseTeamsException
    {
        log.trace(">>getSQLSerfverDBColumnCharactersetType()");
        String characterSet = null;
        // Table and column are bound as parameters, never concatenated, so any name is passed as
        // data.
        String GET_DB_COLUMN_CHARACTER_SET_SQLSERVER = "select character_set_name from information_schema.columns where table_name = ? and column_name = ?";

        PreparedStatement stmt = null;
        String columnType = null;

        try
        {

            stmt = connection.prepareStatement(GET_DB_COLUMN_CHARACTER_SET_SQLSERVER);
            stmt.setString(1, tableName);
            stmt.setString(2, columnName);

            ResultSet rs = stmt.executeQuery();
            if (rs.next())
                columnType = rs.getString("character_set_name");

            // An unknown table or column gives no row, and this line then throws
            // NullPointerException.
            if (columnType.equals("UNICODE"))
                characterSet = "UTF16";
            else
                characterSet = "ANSI_2";
        }
        catch (SQLException sqle)
        {
            throw new BaseTeamsException("message.error.common.database.error", "SQL exception in identifyDBCOlumnCharacterSetType", sqle);
        }
        finally
        {
            JDBCUtil.closeStatementWithoutSQLException(stmt);
        }
        log.trace("<<getSQLSerfverDBColumnCharactersetType()");
        return characterSet;
    }

}
