/*
 * Reads the server's DB_TYPE preference once, when the class loads, and stores it in a shared
 * static field as an enum value.
 */
package evsara.common.util;

import com.eldanex.common.prefs.Preferences;

public final class LegacyDatabaseConfiguration {
    public static DatabaseType DB_TYPE = null;

    static {
        String dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
        // Values other than ORACLE or SQLSERVER leave DB_TYPE null.
        if (dbType.equals("ORACLE"))
            DB_TYPE = DatabaseType.Oracle;
        else if (dbType.equals("SQLSERVER"))
            DB_TYPE = DatabaseType.SQLServer;
    }

    public enum DatabaseType {Oracle, SQLServer};
}
