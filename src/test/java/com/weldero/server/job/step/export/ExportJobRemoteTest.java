package com.weldero.server.job.step.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.Status;
import com.weldero.job.context.ListContextWrapper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The default export job (Export, data/jobs/export.xml) started by ExportBean.startExportProcess on two imported
 * assets: it runs to its first step's login, which the licence check refuses, and the flow ends it FAILED there; that
 * step's work (InitiateProcessExportStep) is played after the login with the internal session. An empty export list
 * starts no job. The sub jobs: the job's ExportTransSubJobInitiatorStep, played after its login, queues an
 * ExportAssetTransformationJob for each of two export assets; SubJobProcessor hands them to SubJobExecutorMDBean, each
 * runs to its first step's login, and its SubJobExecutionListener's message reaches SubJobCompletionMDBean, which
 * completes it and, after the last one, restarts the stopped parent; run again, the step reports the transformations
 * done.
 */
public class ExportJobRemoteTest
{
	private static final Map<String, String> NONE = Collections.emptyMap();

	/** Starts the export of two imported assets; gives the job once it has failed at its first step's login. */
	public static Job startExport(SecuritySession session) throws Exception
	{
		ExportList list = new ExportList(null, false, null, null);
		for (AssetIdentifier id : ImportedAssets.importAssets("exportjob", 2))
		{
			list.getElementList().add(new AssetExportElement(id));
		}
		ExportRequest request = new ExportRequest();
		ExportContentRequest content = new ExportContentRequest();
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		Long jobId = DeployedServer.bean("ExportBean", ExportService.class).startExportProcess(list, request, session);
		return DeployedServer.failedJob(jobId, session);
	}

	/** The Spring Batch instance of the job. */
	public static Long instanceOf(Job job) throws Exception
	{
		try (Connection c = Database.connect();
			PreparedStatement s = c.prepareStatement("SELECT JOB_INSTANCE_ID FROM OTMM_JOB_EXECUTION WHERE OTMM_JOB_ID = ?"))
		{
			s.setLong(1, job.getJobId());
			ResultSet rs = s.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	public void theExportJobRunsToItsFirstStepsLoginAndItsWorkRunsBehindIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		Job job = startExport(session);

		assertEquals("Export", job.getJobType());
		assertEquals(Status.FAILED, job.getStatus());
		// the flow ends the job at its failed first step (no "Next state not found" for FAILED)
		Long instance = instanceOf(job);
		for (int i = 0; i < 40 && count("SELECT COUNT(*) FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID = ? AND END_TIME IS NOT NULL", instance) == 0; i++)
		{
			Thread.sleep(250);
		}
		assertEquals(0, count("SELECT COUNT(*) FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID = ? AND EXIT_MESSAGE LIKE '%Next state not found%'",
			instance));
		JobContext context = job.getJobContext();
		assertEquals("message.error.license.not.found", context.getData().get("statusMessageId"));
		assertEquals(2, ((ListContextWrapper<?>) context.getData().get("assetIds")).getListData().size());
		assertEquals("ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT",
			((ExportRequest) context.getData().get("exportRequest")).getDeliveryTemplate().getId().asString());

		Object[] after = InServer.executor().execute(InitiateProcessExportStep.class.getName(), NONE, instance, context, session);

		assertEquals("COMPLETED", after[0]);
		ExportJobData data = (ExportJobData) ((JobContext) after[1]).getData().get("exportJobData");
		List<ExportAsset> assets = data.getExportAssetList();
		assertEquals(2, assets.size());
		assertTrue(data.getExportResult().getExportDir().isDirectory());

		try
		{
			DeployedServer.bean("ExportBean", ExportService.class).startExportProcess(new ExportList(null, false, null, null),
				new ExportRequest(), session);
			fail("an empty export list started a job");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.export.invalid-request", e.getMessageId());
		}
	}

	@Test
	public void subJobsRunToTheirFirstStepsLoginAndRestartTheirParent() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		Job job = startExport(session);
		Long instance = instanceOf(job);
		JobContext context = job.getJobContext();
		// the export data that InitiateProcessExportStep and the export's content retrieval leave (played: that export's
		// failure event, after ExportMessageBean's refused login, would restart the stopped job itself)
		ExportJobData data = new ExportJobData();
		data.setJobId(job.getJobId());
		for (Object element : ((ExportList) context.getData().get("exportList")).getElementList())
		{
			ExportAsset asset = new ExportAsset(((AssetExportElement) element).getAssetId(), (AssetExportElement) element);
			asset.setMasterFile(new File(System.getProperty("java.io.tmpdir"), asset.getAssetId().asString()));
			data.getExportAssetList().add(asset);
		}
		context.getData().put("exportJobData", data);
		context.getData().put("exportTransformAssets", new ListContextWrapper<ExportAsset>(data.getExportAssetList()));
		Map<String, String> items = Collections.singletonMap("itemList", "{exportTransformAssets}");

		// the step stops its job (StepStatus.STOP), which the test plays on the job's execution
		count("UPDATE OTMM_JOB_EXECUTION SET STATUS = 'STOPPED', EXIT_CODE = 'STOPPED' WHERE JOB_INSTANCE_ID = ?", instance);

		Object[] after = InServer.executor().execute(ExportTransSubJobInitiatorStep.class.getName(), items, instance, context, session);

		assertEquals("STOP", after[0]);
		String subJobs = "SELECT COUNT(*) FROM OTMM_SUB_JOBS WHERE JOB_INSTANCE_ID = ? AND STATUS = 'FAILED' AND END_TIME IS NOT NULL";
		String subJobExecutions = "SELECT COUNT(*) FROM OTMM_JOB_EXECUTION e JOIN OTMM_JOB_INSTANCE i"
			+ " ON i.JOB_INSTANCE_ID = e.JOB_INSTANCE_ID WHERE e.PARENT_JOB_INSTANCE_ID = ? AND e.STATUS = 'FAILED' AND i.JOB_NAME = 'ExportAssetTransformationJob'";
		String parentExecutions = "SELECT COUNT(*) FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID = ?";
		for (int i = 0; i < 120 && count(parentExecutions, instance) < 2; i++)
		{
			Thread.sleep(500);
		}
		assertEquals(2, count(subJobs, instance));
		assertEquals(2, count(subJobExecutions, instance));
		assertEquals(2, count(parentExecutions, instance));

		// run again after the last sub job, the step reports the transformations (none failed)
		assertEquals("COMPLETED", InServer.executor().execute(ExportTransSubJobInitiatorStep.class.getName(), items, instance,
			(JobContext) after[1], session)[0]);
	}

	/** The count that the query gives, or the rows that the update changed. */
	public static int count(String sql, Long instance) throws Exception
	{
		try (Connection c = Database.connect(); PreparedStatement s = c.prepareStatement(sql))
		{
			s.setLong(1, instance);
			if (!s.execute())
			{
				return s.getUpdateCount();
			}
			ResultSet rs = s.getResultSet();
			rs.next();
			return rs.getInt(1);
		}
	}
}
