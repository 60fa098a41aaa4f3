package com.weldero.mediamanager.ha.singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.test.Database;
import com.eldanex.test.Management;
import com.eldanex.test.ServerLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The HA singleton service manager on the deployed server, read from what it exposes: its MBean lists the services of
 * singletons.xml, this node holds the master row of OTMM_SERVICE_MANAGERS and checks in, the timer managers it started
 * made their timers; a master row of another node that stopped checking in is taken over (set to standby) at the next
 * check-in; set to standby by another master, this node stops its services at its next check-in and stays standby.
 */
public class ServiceManagerRemoteTest
{
	private static final long CHECK_IN = 40000;

	private static List<String> rows(Connection db, String sql, Object... args) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement statement = db.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				statement.setObject(i + 1, args[i]);
			}
			try (ResultSet result = statement.executeQuery())
			{
				while (result.next())
				{
					rows.add(result.getString(1));
				}
			}
		}
		return rows;
	}

	private static boolean hasTimer(String bean, String info) throws Exception
	{
		return !Management.query("jboss.as:deployment=teams.jar,subsystem=ejb3," + bean + ",service=timer-service,timer=*", "info", info)
			.isEmpty();
	}

	@Test
	public void thisNodeIsMasterStartsTheTimerManagersAndTakesOverAStaleMaster() throws Exception
	{
		String services = (String) Management.invoke("com.weldero.mediamanager:type=OTMM-HASingleton-ServiceManager", "getRegisteredServices");
		assertTrue(services, services.contains("JobTimerManager") && services.contains("EldanexTimerManager") && services.contains("BPMTimerManager"));
		assertTrue("the service manager's check-in timer", hasTimer("singleton-bean=ServiceManager", null));
		assertTrue("JobTimerManager's cleanup timer", hasTimer("stateless-session-bean=JobTimerBean", "WORKING_DIRECTORY_CLEANUP"));
		assertTrue("BPMTimerManager's cleanup timer", hasTimer("stateless-session-bean=BPMTimerBean", "WORKING_DIRECTORY_CLEANUP"));

		String stale = "stale-node-" + System.nanoTime();
		try (Connection db = Database.connect())
		{
			Timestamp checkedIn = new Timestamp(System.currentTimeMillis() - CHECK_IN);
			List<String> masters = rows(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE STATUS = 'M' AND LAST_PINGED_TIME > ?", checkedIn);
			assertEquals("one master that checked in lately", 1, masters.size());
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO OTMM_SERVICE_MANAGERS VALUES (?, 'M', ?)"))
			{
				insert.setString(1, stale);
				insert.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 3600000));
				insert.executeUpdate();
			}
			try
			{
				// the next check-in demotes it, and commits once the services have been started again (10 s each)
				for (int i = 0; i < 120 && rows(db, "SELECT STATUS FROM OTMM_SERVICE_MANAGERS WHERE ID = ?", stale).contains("M"); i++)
				{
					Thread.sleep(1000);
				}
				assertEquals("S", rows(db, "SELECT STATUS FROM OTMM_SERVICE_MANAGERS WHERE ID = ?", stale).get(0));
				assertEquals(masters, rows(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE STATUS = 'M'"));
			}
			finally
			{
				rows(db, "DELETE FROM OTMM_SERVICE_MANAGERS WHERE ID = ? RETURNING ID", stale);
			}
		}
	}

	@Test
	public void aMasterSetToStandbyByAnotherNodeStepsDown() throws Exception
	{
		String other = "other-node-" + System.nanoTime();
		try (Connection db = Database.connect())
		{
			String me = rows(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE STATUS = 'M' AND LAST_PINGED_TIME > ?",
				new Timestamp(System.currentTimeMillis() - CHECK_IN)).get(0);
			Timestamp takenOver = new Timestamp(System.currentTimeMillis());
			long mark = ServerLog.mark();
			// another node makes itself master and sets this one to standby, as its check-in does
			rows(db, "INSERT INTO OTMM_SERVICE_MANAGERS VALUES (?, 'M', ?) RETURNING ID", other, takenOver);
			rows(db, "UPDATE OTMM_SERVICE_MANAGERS SET STATUS = 'S' WHERE ID = ? RETURNING ID", me);
			try
			{
				// the next check-in stops this node's services and commits its row as standby
				for (int i = 0; i < 120 && rows(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE ID = ? AND LAST_PINGED_TIME > ?", me, takenOver)
					.isEmpty(); i++)
				{
					Thread.sleep(1000);
				}
				assertEquals(Arrays.asList("S"), rows(db, "SELECT STATUS FROM OTMM_SERVICE_MANAGERS WHERE ID = ? AND LAST_PINGED_TIME > ?", me,
					takenOver));
				assertFalse("JobTimerManager's cleanup timer", hasTimer("stateless-session-bean=JobTimerBean", "WORKING_DIRECTORY_CLEANUP"));
				assertNull(ServerLog.await(mark, 0, "ARJUNA012140"));
			}
			finally
			{
				// without the other master, the next check-in makes this node master again and commits once its services started
				rows(db, "DELETE FROM OTMM_SERVICE_MANAGERS WHERE ID = ? RETURNING ID", other);
				for (int i = 0; i < 150 && rows(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE ID = ? AND STATUS = 'M'", me).isEmpty(); i++)
				{
					Thread.sleep(1000);
				}
			}
		}
	}
}
