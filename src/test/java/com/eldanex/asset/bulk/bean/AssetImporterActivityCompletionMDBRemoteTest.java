package com.eldanex.asset.bulk.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.eldanex.asset.bulk.interfaces.AssetImporterJobsService;
import com.eldanex.common.NameValue;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import evsara.common.common.WorkflowEvents;

/**
 * AssetImporterActivityCompletionMDB on the deployed server: an IMPORT run of the asset importer (two rows, one
 * a batch) starts one default import job ("Import", import.xml) per batch, which ends FAILED behind the licence
 * check. The end of an activity is raised as the ACTIVITY_COMPLETED event by a sender outside this program (the
 * test plays it); JobsEventListener broadcasts it to the bean, which writes each import job's status into the
 * importer job and completes the importer job when both batches have reported. A job that is no import of the
 * importer is ignored.
 */
public class AssetImporterActivityCompletionMDBRemoteTest
{
	@Test
	public void completedImportActivitiesCompleteTheImporterJob() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImporterJobsService bean = DeployedServer.bean("AssetImporterJobsBean", AssetImporterJobsService.class);
		AssetImporterJob job = new AssetImporterJob();
		job.setName("import-run-" + System.nanoTime());
		job.setInputFile("assets.xlsx");
		job.setType(AssetImporterJob.Type.IMPORT.name());
		job.setBatchSize(1);
		job = bean.createAssetImporterJob(job, session);
		String jobId = job.getId();
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName(job.getName() + "-policy");
		policy.setDescription("the policy of the imported rows");
		DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class)
			.stageContentToFileName(spreadsheet(policy.getName()), "assets.xlsx", new TeamsIdentifier(jobId), session);
		bean.startJobProcessing(job, session);

		List<AssetImporterImportJob> imports = null;
		for (int i = 0; i < 120 && (imports == null || imports.size() < 2); i++)
		{
			Thread.sleep(500);
			imports = bean.retrieveAssetImporterJobById(jobId, session).getImportJobs();
		}
		assertEquals(2, imports.size());
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		for (AssetImporterImportJob imported : imports)
		{
			Job activity = jobs.retrieveJob(Long.valueOf(imported.getAssetImportJobId()), new JobCriteria(), session);
			for (int i = 0; i < 120 && activity.getStatus() == Status.INPROGRESS; i++)
			{
				Thread.sleep(500);
				activity = jobs.retrieveJob(Long.valueOf(imported.getAssetImportJobId()), new JobCriteria(), session);
			}
			assertEquals("Import", activity.getJobType());
			assertEquals(Status.FAILED, activity.getStatus());
		}

		activityCompleted("0");
		activityCompleted(imports.get(0).getAssetImportJobId());
		AssetImporterJob stored = awaitStatus(bean, jobId, imports.get(0).getAssetImportJobId(), session);
		assertEquals(AssetImporterJob.Status.INPROGRESS.name(), stored.getStatus());

		// the completed job logs out the session that started it (here the internal one): a new one is taken
		activityCompleted(imports.get(1).getAssetImportJobId());
		for (int i = 0; i < 60 && !AssetImporterJob.Status.COMPLETED.name().equals(stored.getStatus()); i++)
		{
			Thread.sleep(500);
			stored = bean.retrieveAssetImporterJobById(jobId, DeployedServer.session());
		}
		assertEquals(Status.FAILED.getPrompt(), stored.getImportJobs().get(0).getStatus());
		assertEquals(Status.FAILED.getPrompt(), stored.getImportJobs().get(1).getStatus());
		assertEquals(AssetImporterJob.Status.COMPLETED.name(), stored.getStatus());
		assertNotNull(stored.getEndTime());
		// the logout's cleanup is queued: the session is gone once it has run, before a later test takes the internal one
		AuthenticationService auth = DeployedServer.bean("AuthenticationBean", AuthenticationService.class);
		for (int i = 0; i < 40 && auth.validateSession(session); i++)
		{
			Thread.sleep(500);
		}
		assertFalse(auth.validateSession(session));
	}

	/** The importer job once the import job with the given id carries its activity's status. */
	private static AssetImporterJob awaitStatus(AssetImporterJobsService bean, String jobId, String importId, SecuritySession session) throws Exception
	{
		for (int i = 0; i < 60; i++)
		{
			AssetImporterJob stored = bean.retrieveAssetImporterJobById(jobId, session);
			for (AssetImporterImportJob imported : stored.getImportJobs())
			{
				if (imported.getAssetImportJobId().equals(importId) && Status.FAILED.getPrompt().equals(imported.getStatus()))
				{
					return stored;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("import job " + importId + " not marked " + Status.FAILED.getPrompt());
	}

	/** Raises the end of an activity as its outside sender does: an ACTIVITY_COMPLETED event on the events topic. */
	private static void activityCompleted(String jobInstanceId) throws Exception
	{
		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 2, WorkflowEvents.ACTIVITY_COMPLETED_WF);
		event.setUserId(new UserIdentifier("TSERVER"));
		List<NameValue> data = new ArrayList<NameValue>();
		data.add(new NameValue("JOB_INSTANCE_ID", jobInstanceId));
		event.setData(data);
		DeployedServer.send("TEAMS.events", true, EventUtils.createEventMap(event, "TSERVER"));
	}

	/** Model in the first cell, the header on row 3 (path, security policies), then two rows of metadata only. */
	private static byte[] spreadsheet(String policyName) throws Exception
	{
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = book.createSheet("assets");
			sheet.createRow(0).createCell(0).setCellValue("ELDANEX.MODEL.DEFAULT");
			sheet.createRow(1);
			sheet.createRow(2);
			String[][] rows = { { "Path", "Security Policies" }, { "", policyName }, { "", policyName } };
			for (int r = 0; r < rows.length; r++)
			{
				sheet.createRow(3 + r).createCell(0).setCellValue(rows[r][0]);
				sheet.getRow(3 + r).createCell(1).setCellValue(rows[r][1]);
			}
			book.write(out);
			return out.toByteArray();
		}
	}
}
