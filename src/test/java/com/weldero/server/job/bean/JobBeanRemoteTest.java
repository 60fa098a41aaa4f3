package com.weldero.server.job.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.activity.interfaces.ActivityServiceLocal;
import com.weldero.job.Job;
import com.weldero.job.JobClass;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;
import com.weldero.server.activity.bean.ActivityBeanRemoteTest;
import com.weldero.server.job.step.export.ExportJobRemoteTest;
import com.weldero.server.job.task.AddOrDeleteJobAssetsTask;
import com.weldero.server.job.timer.bean.JobTimerBeanRemoteTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A published activity (two steps) is initiated through JobBean: JobExecutorMDBean runs its Spring Batch job, whose
 * first step opens the initiator's session and meets the licence check, so the job ends FAILED with that refusal. A
 * job read with its steps lists each step of its definition file (data/jobs) once, the files' loops through a decision
 * walked once.
 */
public class JobBeanRemoteTest
{
	private static JobRequest request(String jobType, SecuritySession session)
	{
		JobRequest request = new JobRequest();
		request.setJobType(jobType);
		request.setInitiatorLoginId(session.getLoginName());
		return request;
	}

	@Test
	public void initiatedJobRunsToTheLicenceRefusalOfItsFirstStep() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String name = "job" + Long.toString(System.nanoTime(), 36);
		ActivityBeanRemoteTest.publish(InServer.local("ActivityBean", ActivityServiceLocal.class), name, session);
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		try
		{
			jobs.createAndInitiateJob(request(name + "x", session), session);
			fail("initiated a job type that JOBS_ALLOWED_TO_USERS does not list");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(ErrorCode.JOBS.JOB_INITIATE_FAILED, e.getErrorCode());
		}

		Long jobId = jobs.createAndInitiateJob(request(name, session), session);
		Job job = DeployedServer.failedJob(jobId, session);
		assertEquals(name, job.getJobType());
		assertEquals(Status.FAILED, job.getStatus());
		assertEquals("message.error.license.not.found", job.getJobContext().getData().get("statusMessageId"));
	}

	@Test
	public void jobReadWithItsStepsListsEachStepOnce() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		Job job = ExportJobRemoteTest.startExport(session);
		JobCriteria criteria = new JobCriteria();
		criteria.setLoadSteps(true);
		List<String> names = new ArrayList<String>();
		DeployedServer.bean("JobBean", JobService.class).retrieveJob(job.getJobId(), criteria, session).getSteps()
			.forEach(step -> names.add(step.getStepName()));
		assertEquals(Arrays.asList("InitiateProcessExport", "RetrieveExportResults", "TranscodeExportVideos", "ExportTransSubJobInitiator",
			"CompleteExportProcessing", "PerformExportJobTransformation", "PerformDeliveryExportJob"), names);
	}

	/** A job whose execution lost its worker (still STARTED, with no end time) is ended: endJob returns and the job is completed. */
	@Test(timeout = 180000)
	public void aJobWhoseWorkerDiedIsEnded() throws Exception
	{
		// the restart timer of the server's start would take the execution left running: it runs first
		JobTimerBeanRemoteTest.serverStarted();
		SecuritySession session = DeployedServer.session();
		String name = "job" + Long.toString(System.nanoTime(), 36);
		ActivityBeanRemoteTest.publish(InServer.local("ActivityBean", ActivityServiceLocal.class), name, session);
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		Long jobId = jobs.createAndInitiateJob(request(name, session), session);
		DeployedServer.failedJob(jobId, session);
		try (Connection db = Database.connect())
		{
			Database.prepare(db, "UPDATE OTMM_JOB_EXECUTION SET STATUS = 'STARTED', END_TIME = NULL"
				+ " WHERE JOB_INSTANCE_ID = (SELECT JOB_INSTANCE_ID FROM OTMM_JOBS WHERE JOB_ID = ?)", jobId).executeUpdate();
		}
		jobs.endJob(jobId, session);
		assertEquals(Status.COMPLETED, jobs.retrieveJob(jobId, new JobCriteria(), session).getStatus());
	}

	/** An asset deleted from one job (AddOrDeleteJobAssetsTask, as a sync step runs it) stays in another job that holds it. */
	@Test
	public void anAssetDeletedFromOneJobStaysInAnother() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		List<AssetIdentifier> assets = ImportedAssets.importAssets("job-assets", 1);
		Long first = jobs.createJob("first", "Custom", JobClass.CUSTOM, session);
		Long second = jobs.createJob("second", "Custom", JobClass.CUSTOM, session);
		InServer.task(AddOrDeleteJobAssetsTask.class, session, first, assets);
		InServer.task(AddOrDeleteJobAssetsTask.class, session, second, assets);
		InServer.task(AddOrDeleteJobAssetsTask.class, session, first, null, assets);
		try (Connection db = Database.connect();
			ResultSet rows = Database.prepare(db, "SELECT JOB_ID FROM OTMM_JOB_ASSETS WHERE ASSET_ID = ? AND JOB_ID IN (?, ?)", assets.get(0).asString(),
				first, second).executeQuery())
		{
			assertTrue("the asset left the other job too", rows.next());
			assertEquals(second.longValue(), rows.getLong(1));
			assertFalse(rows.next());
		}
	}
}
