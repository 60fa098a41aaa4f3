package com.eldanex.asset.bulk.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.bulk.interfaces.AssetImporterJobsService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.DeployedServer;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * ManageAssetImportJobsMessageDrivenBean on the deployed server: five validation jobs of the asset importer are
 * started at the same time; three run (ASSET/IMPORTER/MAX_ACTIVE_VALIDATION_JOBS, 3 by default) and the others wait in the
 * queue (still NEW). Each finished validation sends its end to the bean, which starts the waiting ones: all five
 * end valid. A job's end that frees no slot starts nothing more (the last ones find an empty queue).
 */
public class ManageAssetImportJobsMessageDrivenBeanRemoteTest
{
	@Test
	public void finishedValidationsStartTheWaitingOnes() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImporterJobsService bean = DeployedServer.bean("AssetImporterJobsBean", AssetImporterJobsService.class);
		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("queued-validation-" + System.nanoTime());
		policy.setDescription("the policy of the validated rows");
		DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		byte[] spreadsheet = spreadsheet(policy.getName(), 3000);
		List<AssetImporterJob> jobs = new ArrayList<AssetImporterJob>();
		for (int i = 0; i < 5; i++)
		{
			AssetImporterJob job = new AssetImporterJob();
			job.setName(policy.getName() + "-" + i);
			job.setInputFile("assets.xlsx");
			job.setType(AssetImporterJob.Type.VALIDATE.name());
			job.setBatchSize(2000);
			job = bean.createAssetImporterJob(job, session);
			directories.stageContentToFileName(spreadsheet, "assets.xlsx", new TeamsIdentifier(job.getId()), session);
			jobs.add(job);
		}
		ExecutorService starts = Executors.newFixedThreadPool(jobs.size());
		List<Future<Object>> started = new ArrayList<Future<Object>>();
		for (AssetImporterJob job : jobs)
		{
			started.add(starts.submit(() -> { bean.startJobProcessing(job, session); return null; }));
		}
		for (Future<Object> start : started)
		{
			start.get();
		}
		starts.shutdown();
		List<String> statuses = new ArrayList<String>();
		for (AssetImporterJob job : jobs)
		{
			statuses.add(bean.retrieveAssetImporterJobById(job.getId(), session).getStatus());
		}
		assertTrue("no validation waited for a free slot: " + statuses, statuses.contains(null) || statuses.contains(AssetImporterJob.Status.NEW.name()));

		for (AssetImporterJob job : jobs)
		{
			AssetImporterJob done = bean.retrieveAssetImporterJobById(job.getId(), session);
			for (int i = 0; i < 240 && !AssetImporterJob.Status.COMPLETED.name().equals(done.getStatus())
					&& !AssetImporterJob.Status.ERROR.name().equals(done.getStatus()); i++)
			{
				Thread.sleep(500);
				done = bean.retrieveAssetImporterJobById(job.getId(), session);
			}
			assertEquals(AssetImporterJob.Status.COMPLETED.name(), done.getStatus());
			bean.deleteAssetImporterJob(job.getId(), session);
		}
	}

	/** Model in the first cell, the header on row 3 (path, security policies), then rows of metadata only. */
	private static byte[] spreadsheet(String policyName, int rows) throws Exception
	{
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = book.createSheet("assets");
			sheet.createRow(0).createCell(0).setCellValue("ELDANEX.MODEL.DEFAULT");
			sheet.createRow(1);
			sheet.createRow(2);
			sheet.createRow(3).createCell(0).setCellValue("Path");
			sheet.getRow(3).createCell(1).setCellValue("Security Policies");
			for (int r = 0; r < rows; r++)
			{
				sheet.createRow(4 + r).createCell(0).setCellValue("");
				sheet.getRow(4 + r).createCell(1).setCellValue(policyName);
			}
			book.write(out);
			return out.toByteArray();
		}
	}
}
