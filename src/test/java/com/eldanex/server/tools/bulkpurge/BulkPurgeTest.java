package com.eldanex.server.tools.bulkpurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.eldanex.test.Database.prepare;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

/**
 * The bulk purge, run from its main, refuses a count below 1 and then logs in through the deployed
 * server (scripts/start.sh), which refuses the login without a licence. Its work after the login,
 * tried with the internal session: the deleted assets of the recycle bin (with their keyframes) are
 * found and purged, an asset not deleted stays.
 */
public class BulkPurgeTest
{
	@Test
	public void deletedAssetsArePurged() throws Exception
	{
		assertTrue(run(3, "-count", "0").contains("Invalid assets in bulk purge count: 0"));
		assertTrue(run(0).contains("[message.error.license.not.found]"));

		String prefix = "bp" + System.nanoTime() + "-";
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try
		{
			prepare(conn, "insert into UOIS (UOI_ID, LOGICAL_UOI_ID, VERSION, NAME, CONTENT_STATE, ASSET_STATE) values"
					+ " (?, ?, 1, 'one', 'DELETED', 'NORMAL'), (?, ?, 1, 'two', 'DELETED', 'NORMAL'), (?, ?, 1, 'three', 'NORMAL', 'NORMAL')",
					prefix + "1", prefix + "1", prefix + "2", prefix + "2", prefix + "3", prefix + "3").executeUpdate();
			prepare(conn, "insert into VIDEO_KEYFRAMES (ID, UOI_ID, TIME_MSEC) values (nextval('VIDEO_KEYFRAME_ID_SEQ'), ?, 0)", prefix + "1").executeUpdate();

			BulkPurge tool = new BulkPurge();
			SecuritySession session = DeployedServer.session();
			List<AssetIdentifier> ours = new ArrayList<AssetIdentifier>();
			for (AssetIdentifier id : this.<List<AssetIdentifier>> call(tool, "retrieveAssetsIdsForPurge", Integer.class, null, session))
			{
				if (id.asString().startsWith(prefix))
					ours.add(id);
			}
			assertEquals(2, ours.size());
			// only this test's assets are purged: the shared database may hold other tests' deleted assets
			assertNull(call(tool, "processPurgeAssets", List.class, ours, session));

			ResultSet rs = prepare(conn, "select UOI_ID from UOIS where UOI_ID like ?", prefix + "%").executeQuery();
			assertTrue(rs.next());
			assertEquals(prefix + "3", rs.getString(1));
			assertFalse(rs.next());
			rs = prepare(conn, "select count(*) from VIDEO_KEYFRAMES where UOI_ID like ?", prefix + "%").executeQuery();
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		finally
		{
			prepare(conn, "delete from VIDEO_KEYFRAMES where UOI_ID like ?", prefix + "%").executeUpdate();
			prepare(conn, "delete from UOIS where UOI_ID like ?", prefix + "%").executeUpdate();
			db.closeSecDatabase(conn);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T call(BulkPurge tool, String method, Class<?> type, Object arg, SecuritySession session) throws Exception
	{
		Method m = BulkPurge.class.getDeclaredMethod(method, type, SecuritySession.class);
		m.setAccessible(true);
		return (T) m.invoke(tool, arg, session);
	}

	private static String run(int status, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dorg.apache.commons.logging.LogFactory=org.apache.commons.logging.impl.LogFactoryImpl",
				"-Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog",
				BulkPurge.class.getName(), "-user", "tsuper", "-password", "secret"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, status, p.waitFor());
		return out;
	}
}
