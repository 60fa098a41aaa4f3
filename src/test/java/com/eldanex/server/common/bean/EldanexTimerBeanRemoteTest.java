package com.eldanex.server.common.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.interfaces.EldanexTimerService;
import com.eldanex.test.DeployedServer;

import java.io.File;

import org.junit.Test;

/**
 * The export and import cleanup timers: their caller is the web services layer, outside this program, which the test
 * plays through the remote interface. A timer fires at once and removes what in its area is older than the given age:
 * the export area (CONTENT/CONFIG/DEFAULT_EXPORT_AREA, $TEAMS_HOME/data/export), the web services' import area
 * (webservices/import under APPLICATION/CONTENT_SHARE/LOCAL_PATH, $TEAMS_HOME/data/cs).
 */
public class EldanexTimerBeanRemoteTest
{
	private static File dir(File area, String name, long age)
	{
		File dir = new File(area, name);
		dir.mkdirs();
		dir.setLastModified(System.currentTimeMillis() - age);
		return dir;
	}

	/** Leaves two old directories and a fresh one in the area, starts the timer and waits for the old ones to go. */
	private static void cleansOldDirectories(String area, Runnable start) throws Exception
	{
		File dir = new File(System.getenv("TEAMS_HOME"), area);
		String name = "cln" + Long.toString(System.nanoTime(), 36);
		File old1 = dir(dir, name + "a", 7200000);
		File old2 = dir(dir, name + "b", 7200000);
		File fresh = dir(dir, name + "c", 0);
		start.run();
		for (int i = 0; i < 40 && (old1.exists() || old2.exists()); i++)
		{
			Thread.sleep(250);
		}
		assertFalse(old1.exists());
		assertFalse(old2.exists());
		assertTrue(fresh.exists());
		fresh.delete();
	}

	@Test
	public void cleanupTimersRemoveWhatIsOlderThanTheAge() throws Exception
	{
		EldanexTimerService timers = DeployedServer.bean("EldanexTimerBean", EldanexTimerService.class);
		try
		{
			// a null interval is taken as the hourly default
			cleansOldDirectories("data/export", () -> timers.startExportCleanupTimer(null, 3600000L));
			cleansOldDirectories("data/cs/webservices/import", () -> timers.startImportCleanupTimer(null, 3600000L));
		}
		finally
		{
			timers.cancelExportCleanupTimer();
			timers.cancelImportCleanupTimer();
		}
	}
}
