package com.eldanex.server.tools.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import evsara.admin.security.SecDbConnector;

/**
 * The indexer queue tool, run from its main on the database of $TEAMS_HOME: a linked asset whose
 * version 1 is gone is queued for an FLI update with its model; a version whose version 1 is gone but
 * that nothing links is not.
 */
public class PopulateQueueNoVersionOneTest
{
	@Test
	public void linkedAssetWithoutVersionOneIsQueued() throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (Statement st = conn.createStatement())
		{
			st.executeUpdate("insert into UOIS (UOI_ID, LOGICAL_UOI_ID, VERSION, MODEL_ID, NAME) values"
					+ " ('pq-linked-v2', 'pq-linked-v1', 2, 7, 'linked'), ('pq-loose-v2', 'pq-loose-v1', 2, 7, 'not linked')");
			st.executeUpdate("insert into LINK_MATRIXES (CHILD_ID, A11, A21, TREE_ID, A12, A22) values ('pq-linked-v1', 1, 1, 'pq-tree', 1, 1)");

			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), PopulateQueueNoVersionOne.class.getName()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 0, p.waitFor());

			ResultSet rs = st.executeQuery("select ASSET_ID, ACTION, MODEL_ID from INDEX_FLI_UPDATES where ASSET_ID like 'pq-%'");
			assertTrue(out, rs.next());
			assertEquals("pq-linked-v2", rs.getString(1));
			assertEquals("FLI_UPDATE", rs.getString(2));
			assertEquals(7, rs.getInt(3));
			assertFalse(rs.next());
		}
		finally
		{
			try (Statement st = conn.createStatement())
			{
				st.executeUpdate("delete from INDEX_FLI_UPDATES where ASSET_ID like 'pq-%'");
				st.executeUpdate("delete from LINK_MATRIXES where TREE_ID = 'pq-tree'");
				st.executeUpdate("delete from UOIS where UOI_ID in ('pq-linked-v2', 'pq-loose-v2')");
			}
			db.closeSecDatabase(conn);
		}
	}
}
