package com.weldero.mediamanager.timer.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.weldero.activity.interfaces.ActivityServiceLocal;
import com.weldero.job.JobRequest;
import com.weldero.job.interfaces.JobService;
import com.weldero.mediamanager.timer.interfaces.TimerServiceLocal;
import com.weldero.server.activity.bean.ActivityBeanRemoteTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The delay timer: a job that a step stopped (StepStatus.STOP) is restarted once the delay is over, by the restart-job
 * message (RestartJobMDBean) that the timer sends. Nothing in the program starts the timer (local view; its caller lies
 * outside), so the test plays that caller. No step runs behind the licence check, so the test leaves the first job's
 * last execution STOPPED as such a step leaves it; the second job stays FAILED, which RestartJobTask does not restart.
 * The restarted execution runs the step again, to the licence refusal.
 */
public class TimerBeanRemoteTest
{
	private static String status(Connection db, long jobId) throws Exception
	{
		try (PreparedStatement query = db.prepareStatement("SELECT e.STATUS FROM OTMM_JOB_EXECUTION e JOIN OTMM_JOBS j"
			+ " ON j.JOB_INSTANCE_ID = e.JOB_INSTANCE_ID WHERE j.JOB_ID = ? ORDER BY e.JOB_EXECUTION_ID"))
		{
			query.setLong(1, jobId);
			StringBuilder statuses = new StringBuilder();
			try (ResultSet rows = query.executeQuery())
			{
				while (rows.next())
				{
					statuses.append(statuses.length() > 0 ? "," : "").append(rows.getString(1));
				}
			}
			return statuses.toString();
		}
	}

	private static String awaitStatus(Connection db, long jobId, String expected) throws Exception
	{
		String status = status(db, jobId);
		for (int i = 0; i < 80 && !status.equals(expected); i++)
		{
			Thread.sleep(250);
			status = status(db, jobId);
		}
		return status;
	}

	@Test
	public void stoppedJobIsRestartedAfterTheDelay() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String name = "dly" + Long.toString(System.nanoTime(), 36);
		ActivityBeanRemoteTest.publish(InServer.local("ActivityBean", ActivityServiceLocal.class), name, session);
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		JobRequest request = new JobRequest();
		request.setJobType(name);
		request.setInitiatorLoginId(session.getLoginName());
		long stopped = jobs.createAndInitiateJob(request, session);
		long failed = jobs.createAndInitiateJob(request, session);
		try (Connection db = Database.connect())
		{
			assertEquals("FAILED", awaitStatus(db, stopped, "FAILED"));
			assertEquals("FAILED", awaitStatus(db, failed, "FAILED"));
			try (PreparedStatement stop = db.prepareStatement("UPDATE OTMM_JOB_EXECUTION SET STATUS = 'STOPPED', EXIT_CODE = 'STOPPED'"
				+ " WHERE JOB_INSTANCE_ID = (SELECT JOB_INSTANCE_ID FROM OTMM_JOBS WHERE JOB_ID = ?)"))
			{
				stop.setLong(1, stopped);
				stop.executeUpdate();
			}

			TimerServiceLocal timers = InServer.local("TimerBean", TimerServiceLocal.class);
			timers.createDelayTimer(500L, failed);
			timers.createDelayTimer(500L, stopped);
			assertEquals("STOPPED,FAILED", awaitStatus(db, stopped, "STOPPED,FAILED"));
			assertEquals("FAILED", status(db, failed));
		}
	}
}
