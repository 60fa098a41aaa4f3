package com.eldanex.server.common.entity;

import com.eldanex.common.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper utility class to get hibernate configuration information based on preferences
 *
 */
public final class DatabaseConfiguration
{
    /**
     * Only these exact upper-case strings are accepted; the comparison is case-sensitive.
     */
    private static final String SQLSERVER = "SQLSERVER";
    private static final String ORACLE = "ORACLE";

    /**
     * Enumeration of Available Databases Types supported by TEAMS
     */
    public enum DatabaseType
    {
        Oracle, SQLServer
    }

    /**
     * Constant that identifies which database type is being used: Oracle or SQL Server
     */
    public static DatabaseType DB_TYPE;
    
    /**
     * Default Hibernate configuration file to based on the DB type
     */
    public static String HIBERNATE_CONFIG_FILE;


    /**
     * Batch size for inserts and updates (defaults to 20)
     */
    public static final int BATCH_SIZE_FOR_INSERTS_AND_UPDATES;
    /**
     * Controls the value of the hibernate.default_batch_fetch_size parameter (defaults to 100)
     */
    public static final int HIBERNATE_BATCH_LIST_FETCH_SIZE;

    static
    {
        // Both sizes come from preferences with defaults of 20 and 100 and are fixed once the
        // class is loaded.
        BATCH_SIZE_FOR_INSERTS_AND_UPDATES = Preferences.getIntPreference("DATABASE", "CONFIG", "BATCH_SIZE_FOR_INSERTS_AND_UPDATES", 20);
        HIBERNATE_BATCH_LIST_FETCH_SIZE = Preferences.getIntPreference("DATABASE", "CONFIG", "HIBERNATE_BATCH_LIST_FETCH_SIZE", 100);

        // Retrieve database type from preferences, default to system property if not present
        String dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
        if(dbType == null)
        {
            // The preference wins; the system property is used only when the preference is absent.
            dbType = System.getProperty("DB_TYPE");
        }

        if(ORACLE.equals(dbType))
        {
            DB_TYPE = DatabaseType.Oracle;
            HIBERNATE_CONFIG_FILE = "hibernate.cfg.oracle.xml";
        }
        else if(SQLSERVER.equals(dbType))
        {
            DB_TYPE = DatabaseType.SQLServer;
            HIBERNATE_CONFIG_FILE = "hibernate.cfg.sqlserver.xml";
        }
        else
        {
            // must have a value of either ORACLE or SQLSERVER
            Log log = LogFactory.getLog(DatabaseConfiguration.class);
            // An invalid type does not stop class loading; it only leaves DB_TYPE and
            // HIBERNATE_CONFIG_FILE null for callers to fail on later.
            log.fatal("Invalid database type read from preferences: " + dbType + " - expecting " + ORACLE + " or " + SQLSERVER);
            DB_TYPE = null;
            HIBERNATE_CONFIG_FILE = null;
        }

    }
}
