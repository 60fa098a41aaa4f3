package evsara.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The session cleanup (the call CleanSessions' main makes), on the database of the installation
 * ($TEAMS_HOME/servers login, COMMON.SERVER.DB_URL): web client sessions are removed and the locks they
 * held on saved searches are released; other sessions stay.
 */
public class CleanSessionsTest
{
	@Test
	public void webSessionsAreRemovedAndTheirLocksReleased() throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (Statement st = conn.createStatement())
		{
			st.executeUpdate("insert into CLIENT_SESSIONS (SESSION_ID, USER_ID, LOGIN_NAME, IS_WEB_CLIENT) values (-7101, '1', 'web', 'Y'), (-7102, '1', 'desktop', 'N')");
			st.executeUpdate("insert into SEARCHES (ID, CREATE_ID, LOCKING_SESSION) values (-7101, '1', -7101)");

			assertTrue(CleanSessions.cleanSessions(db) >= 1);

			ResultSet rs = st.executeQuery("select SESSION_ID from CLIENT_SESSIONS where SESSION_ID in (-7101, -7102)");
			assertTrue(rs.next());
			assertEquals(-7102, rs.getLong(1));
			rs = st.executeQuery("select LOCKING_SESSION from SEARCHES where ID = -7101");
			assertTrue(rs.next());
			assertEquals(null, rs.getObject(1));
		}
		finally
		{
			try (Statement st = conn.createStatement())
			{
				st.executeUpdate("delete from SEARCHES where ID = -7101");
				st.executeUpdate("delete from CLIENT_SESSIONS where SESSION_ID in (-7101, -7102)");
			}
			db.closeSecDatabase(conn);
		}
	}
}
