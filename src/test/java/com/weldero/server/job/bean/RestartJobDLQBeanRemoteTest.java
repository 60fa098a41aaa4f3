package com.weldero.server.job.bean;

import static org.junit.Assert.assertNotNull;

import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;
import com.weldero.mediamanager.timer.interfaces.TimerServiceLocal;

import org.junit.Test;

/**
 * A restart-job message that RestartJobMDBean cannot handle (the delay timer's job id names no job: its lookup finds
 * nothing) is rolled back until the queue's delivery attempts are spent; the dead letter reaches RestartJobDLQBean,
 * which hands it to the same handling once more. The delay timer's caller lies outside the program (test plays it).
 */
public class RestartJobDLQBeanRemoteTest
{
	@Test
	public void unhandledRestartMessageReachesTheDeadLetterBean() throws Exception
	{
		long mark = ServerLog.mark();
		InServer.local("TimerBean", TimerServiceLocal.class).createDelayTimer(200L, Long.MAX_VALUE - System.nanoTime());
		assertNotNull(ServerLog.await(mark, 30000,
			"RestartJobMDBean - Task execution failed: (?:(?!Task execution failed)[\\s\\S])*RestartJobDLQBean\\.onMessage"));
	}
}
