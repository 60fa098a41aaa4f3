package com.eldanex.server.common.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.interfaces.EldanexTimerService;
import com.eldanex.test.DeployedServer;

import java.io.File;

import org.junit.Test;

/**
 * The export cleanup timer: its caller is the web services layer, outside this program, which the test plays through
 * the remote interface. The timer fires at once and removes what in the export area (CONTENT/CONFIG/DEFAULT_EXPORT_AREA,
 * $TEAMS_HOME/data/export) is older than the given age; a null interval is taken as the hourly default.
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

	@Test
	public void exportCleanupTimerRemovesWhatIsOlderThanTheAge() throws Exception
	{
		File area = new File(System.getenv("TEAMS_HOME"), "data/export");
		String name = "exp" + Long.toString(System.nanoTime(), 36);
		File old1 = dir(area, name + "a", 7200000);
		File old2 = dir(area, name + "b", 7200000);
		File fresh = dir(area, name + "c", 0);
		EldanexTimerService timers = DeployedServer.bean("EldanexTimerBean", EldanexTimerService.class);
		timers.startExportCleanupTimer(null, 3600000L);
		try
		{
			for (int i = 0; i < 40 && (old1.exists() || old2.exists()); i++)
			{
				Thread.sleep(250);
			}
			assertFalse(old1.exists());
			assertFalse(old2.exists());
			assertTrue(fresh.exists());
		}
		finally
		{
			timers.cancelExportCleanupTimer();
			fresh.delete();
		}
	}
}
