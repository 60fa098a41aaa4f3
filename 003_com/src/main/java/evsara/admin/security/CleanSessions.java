package evsara.admin.security;

import com.eldanex.common.prefs.Preferences;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import evsara.common.common.TeamsException;

/**
 * This utility class is used to cleanup any web sessions that were stored in the database.
 */
public class CleanSessions
{
   public static void main(String[] args)
   {
      System.out.println("Performing cleanup. Please wait...");
      try
      {
            SecDbConnector secDb = new SecDbConnector();

         int num = cleanSessions(secDb);
         System.out.println("Number of web sessions removed from the database: " + num);
      }
      catch (TeamsException texp)
      {
         System.out.println("Unable to cleanup sessions: " + texp.getMessage());
      }
   }

   public static int cleanSessions(SecDbConnector secDb) throws TeamsException
   {
      // The connection is always handed back in the finally block, even when a statement fails.
      java.sql.Connection conn = secDb.openSecDatabase();
      String sql = null;
      int result_count = 0;
      Statement stmt = null;

      try
      {
         // The returned value is not used, so this call has no effect on the SQL that follows.
         Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
         //Set client id of searches that are locked by session being deleted to null
         sql = "UPDATE searches SET locking_session = null where locking_session in (select SESSION_ID from CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y')";
         stmt = conn.createStatement();
         result_count = stmt.executeUpdate(sql);
         stmt.close();

         //Due to foreign key constraint
         //set client id of user_sets that are locked by session being deleted to null
         sql = "UPDATE user_sets SET locking_session = null where locking_session in (select SESSION_ID from CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y')";
         stmt = conn.createStatement();
         result_count = stmt.executeUpdate(sql);
         stmt.close();

         //Remove all web session information
         sql = "DELETE CLIENT_SESSIONS WHERE IS_WEB_CLIENT = 'Y'";
         stmt = conn.createStatement();
         result_count = stmt.executeUpdate(sql);
         stmt.close();

         // All three statements become durable only here; a failure before the commit means none
         // of them is committed by this method.
         conn.commit();
      }
      catch (SQLException sqle)
      {
         throw new TeamsException(sqle.getMessage());
      }
      finally
      {
         secDb.closeSecDatabase(conn);
      }

      // Only the DELETE count is returned, because each executeUpdate overwrites the previous
      // count.
      return result_count;
   }
}
