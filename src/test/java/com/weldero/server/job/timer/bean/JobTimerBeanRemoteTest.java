package com.weldero.server.job.timer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Management;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;

/**
 * The jobs' managed directory cleanup timer, as the program starts it: JobTimerManager (started by ServiceManager from
 * singletons.xml) through its MBean, whose start makes the timer fire at once. Expired directories of no job and of a
 * finished job go; one left without an expiration stays and is given one.
 */
public class JobTimerBeanRemoteTest
{
	private static final String MANAGER = "com.weldero.mediamanager:type=JobsTimerManager";

	private ManagedDirectoryService directories;
	private SecuritySession session;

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
}
