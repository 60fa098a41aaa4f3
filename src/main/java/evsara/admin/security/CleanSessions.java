/*
 * Releases the search and user-set locks held by web-client sessions, then deletes those sessions
 * from the security database. It runs either from the command line or through the static method.
 * main opens a SecDbConnector, runs the cleanup and prints either the count of removed sessions or
 * the error message.
 */
package evsara.admin.security;

import com.eldanex.common.prefs.Preferences;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import evsara.common.common.TeamsException;

/**
 * Performs cleanup
 * 
 */
public class CleanSessions {

    public static void main(String[] args) {
        System.out.println("Performing cleanup. Please wait...");
        SecDbConnector secDb;
        try {
            secDb = new SecDbConnector();
            int num = cleanSessions(secDb);
            System.out
                    .println("Number of web sessions removed from the database: "
                            + num);
        } catch (TeamsException texp) {
            System.out.println("Unable to cleanup sessions: "
                    + texp.getMessage());
        }
    }

    /**
     * Cleans out the session table. Any session belonging to a web client is
     * removed and the locks it held on searches and user sets are released.
     * 
     * @param secDb
     * @return the number of web sessions removed
     * @throws TeamsException
     */
    public static int cleanSessions(SecDbConnector secDb) throws TeamsException {
        // The connection is closed in the finally block whatever the outcome. Any SQLException is
        // rethrown as a TeamsException that keeps only its message.
        Connection conn = secDb.openSecDatabase();

        String sql = null;
        int result_count = 0;
        Statement stmt = null;
        try {

            Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");

            // Locks must be cleared before the delete below. The subquery finds web sessions in
            // CLIENT_SESSIONS, and once those rows are gone it would match nothing, leaving locks
            // that point at removed sessions.
            sql = "UPDATE searches SET locking_session = null where locking_session in "
                    + "(select SESSION_ID from CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y')";

            stmt = conn.createStatement();
            result_count = stmt.executeUpdate(sql);
            stmt.close();

            sql = "UPDATE user_sets SET locking_session = null where locking_session in "
                    + "(select SESSION_ID from CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y')";
            stmt = conn.createStatement();
            // Each update overwrites result_count, so only the delete's row count is returned.
            result_count = stmt.executeUpdate(sql);
            stmt.close();

            sql = "DELETE FROM CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y'";
            stmt = conn.createStatement();
            result_count = stmt.executeUpdate(sql);
            stmt.close();

        } catch (SQLException sqle) {
            throw new TeamsException(sqle.getMessage());
        } finally {
            secDb.closeSecDatabase(conn);
        }

        // For example, with 3 web sessions holding 5 locks between them, the method returns 3.
        return result_count;
    }
}
