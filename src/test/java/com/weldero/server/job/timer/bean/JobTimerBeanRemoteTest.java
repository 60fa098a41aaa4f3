package com.weldero.server.job.timer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.jmx.JobSingleTonService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.Management;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs' managed directory cleanup timer, as the program starts it: JobTimerManager (started by ServiceManager from
 * singletons.xml) through its MBean, whose start makes the timer fire at once. Expired directories of no job and of a
 * finished job go; one left without an expiration stays and is given one.
 */
public class JobTimerBeanRemoteTest
{
	private static final String MANAGER = "com.weldero.mediamanager:type=JobsTimerManager";
	private static final String TIMERS = "jboss.as:deployment=teams.jar,subsystem=ejb3,stateless-session-bean=JobTimerBean,service=timer-service,timer=*";

	private ManagedDirectoryService directories;
	private SecuritySession session;

	/**
	 * The server's own start first: ServiceManager's promotion to master since the server's JVM started (it starts
	 * JobTimerManager's MBean) and the restart timer that its JobSingleTonService made, which fires as the promotion commits.
	 */
	@BeforeClass
	public static void serverStarted() throws Exception
	{
		Timestamp started = new Timestamp((Long) Management.invoke("java.lang:type=Runtime", "getStartTime"));
		try (Connection db = Database.connect())
		{
			for (int i = 0; i < 360 && (!Database.prepare(db, "SELECT ID FROM OTMM_SERVICE_MANAGERS WHERE STATUS = 'M' AND LAST_PINGED_TIME > ?",
				started).executeQuery().next() || !Management.query(TIMERS, "info", "RESTART_INPROGRESS_JOBS").isEmpty()); i++)
			{
				Thread.sleep(250);
			}
		}
	}

	private ManagedDirectory directory(Calendar expiration, Long jobId) throws Exception
	{
		ManagedDirectory directory = directories.createManagedDirectory(new ManagedDirectory("IMPORT_WORKING_AREA", null, null), session);
		directory.setExpiration(expiration);
		directory.setJobId(jobId);
		directory.setContentCleanup(true);
		directories.updateManagedDirectory(directory, session);
		return directory;
	}

	private ManagedDirectory reread(ManagedDirectory directory) throws Exception
	{
		return directories.retrieveManagedDirectory(directory.getManagedDirectoryId(), session);
	}

	@Test
	public void cleanupRemovesExpiredDirectoriesAndGivesAnUnexpiringOneAnExpiration() throws Exception
	{
		session = DeployedServer.session();
		directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		JobRequest request = new JobRequest();
		request.setJobType("Import");
		request.setInitiatorLoginId(session.getLoginName());
		Long jobId = jobs.createAndInitiateJob(request, session);
		for (int i = 0; i < 60 && jobs.retrieveJob(jobId, new JobCriteria(), session).getStatus() != Status.FAILED; i++)
		{
			Thread.sleep(250);
		}
		assertEquals(Status.FAILED, jobs.retrieveJob(jobId, new JobCriteria(), session).getStatus());

		Calendar expired = Calendar.getInstance();
		expired.add(Calendar.MINUTE, -5);
		ManagedDirectory orphan = directory(expired, null);
		ManagedDirectory ofFailedJob = directory(expired, jobId);
		ManagedDirectory unexpiring = directory(null, null);
		assertTrue(new File(ofFailedJob.getFullyQualifiedPath()).isDirectory());

		Management.invoke(MANAGER, "cancelManagedDirectoryCleanupTimer");
		Management.invoke(MANAGER, "startManagedDirectoryCleanupTimer");
		for (int i = 0; i < 60 && (reread(orphan) != null || reread(ofFailedJob) != null); i++)
		{
			Thread.sleep(250);
		}
		assertNull("an expired directory of no job goes", reread(orphan));
		assertNull("that of a failed job goes", reread(ofFailedJob));
		assertFalse(new File(ofFailedJob.getFullyQualifiedPath()).exists());
		Calendar expiration = reread(unexpiring).getExpiration();
		assertNotNull("one without an expiration stays and is given one", expiration);
		assertTrue(expiration.after(Calendar.getInstance()));
	}

	/** The executions of the job's job engine instance: id and status, oldest first. */
	private static List<String> executions(Connection db, Long jobId) throws Exception
	{
		List<String> executions = new ArrayList<String>();
		try (ResultSet rows = Database.prepare(db, "SELECT JOB_EXECUTION_ID, STATUS, END_TIME FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID ="
			+ " (SELECT JOB_INSTANCE_ID FROM OTMM_JOBS WHERE JOB_ID = ?) ORDER BY 1", jobId).executeQuery())
		{
			while (rows.next())
			{
				executions.add(rows.getLong(1) + " " + rows.getString(2) + (rows.getTimestamp(3) == null ? " running" : ""));
			}
		}
		return executions;
	}

	/**
	 * JobSingleTonService (started by ServiceManager from singletons.xml) starts the timer that restarts the job executions
	 * left running (RestartInprogressJobsTask), here an Import job's as a server that stopped in its step leaves it: the
	 * execution is stopped and a new one runs (to its first step's login). Stopped in the same transaction, the service
	 * cancels the timer before it fires.
	 */
	@Test
	public void startedServiceRestartsAJobExecutionLeftRunning() throws Exception
	{
		session = DeployedServer.session();
		JobRequest request = new JobRequest();
		request.setJobType("Import");
		request.setInitiatorLoginId(session.getLoginName());
		Long jobId = DeployedServer.bean("JobBean", JobService.class).createAndInitiateJob(request, session);
		assertEquals(Status.FAILED, DeployedServer.failedJob(jobId, session).getStatus());
		try (Connection db = Database.connect())
		{
			String instance = "(SELECT JOB_INSTANCE_ID FROM OTMM_JOBS WHERE JOB_ID = ?)";
			Database.prepare(db, "UPDATE OTMM_STEP_EXECUTION SET STATUS = 'STARTED', END_TIME = NULL WHERE JOB_EXECUTION_ID IN"
				+ " (SELECT JOB_EXECUTION_ID FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID = " + instance + ")", jobId).executeUpdate();
			Database.prepare(db, "UPDATE OTMM_JOB_EXECUTION SET STATUS = 'STARTED', END_TIME = NULL WHERE JOB_INSTANCE_ID = " + instance, jobId)
				.executeUpdate();
			List<String> leftRunning = executions(db, jobId);
			assertEquals(1, leftRunning.size());

			UserTransaction transaction = (UserTransaction) EjbJndiUtil.getInitialContext().lookup("txn:UserTransaction");
			transaction.begin();
			InServer.handler(JobSingleTonService.class, "startService", session, (Object) null);
			InServer.handler(JobSingleTonService.class, "stopService", session);
			transaction.commit();
			Thread.sleep(3000);
			assertEquals("the cancelled timer restarted nothing", leftRunning, executions(db, jobId));
			assertTrue(Management.query(TIMERS, "info", "RESTART_INPROGRESS_JOBS").isEmpty());

			InServer.handler(JobSingleTonService.class, "startService", session, (Object) null);
			for (int i = 0; i < 60 && executions(db, jobId).size() < 2; i++)
			{
				Thread.sleep(250);
			}
			List<String> restarted = executions(db, jobId);
			assertEquals(leftRunning.get(0).replace("STARTED running", "STOPPED"), restarted.get(0));
			assertEquals(2, restarted.size());
		}
	}
}
