package com.eldanex.server.tools.admin.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import evsara.admin.security.SecDbConnector;

/**
 * The asset event notifier set-up, run from its main, writes the notifier into the database of
 * $TEAMS_HOME (its password encrypted) with its three default events: new version, purged, expired.
 */
public class ConfigureAssetEventNotifierTest
{
	@Test
	public void newNotifierGetsTheDefaultEvents() throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (Statement st = conn.createStatement())
		{
			ConfigureAssetEventNotifier.main(new String[] { "test-notifier", "Test feed", "http://feed.example/notify", "a=1", "feeder", "pw" });

			ResultSet rs = st.executeQuery("select NOTIFIER_NAME, PASSWORD from OTMM_ASSET_EVENT_NOTIFIERS where NOTIFIER_ID = 'test-notifier'");
			assertTrue(rs.next());
			assertEquals("Test feed", rs.getString(1));
			assertTrue(!"pw".equals(rs.getString(2)));
			rs = st.executeQuery("select EVENT_ID from OTMM_NOTIFIER_EVENTS where NOTIFIER_ID = 'test-notifier' order by EVENT_ID");
			for (long event : new long[] { 10001, 30006, 30037 })
			{
				assertTrue(rs.next());
				assertEquals(event, rs.getLong(1));
			}
		}
		finally
		{
			try (Statement st = conn.createStatement())
			{
				st.executeUpdate("delete from OTMM_NOTIFIER_EVENTS where NOTIFIER_ID = 'test-notifier'");
				st.executeUpdate("delete from OTMM_ASSET_EVENT_NOTIFIERS where NOTIFIER_ID = 'test-notifier'");
			}
			db.closeSecDatabase(conn);
		}
	}
}
