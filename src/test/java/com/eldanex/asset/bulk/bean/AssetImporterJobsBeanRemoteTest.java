package com.eldanex.asset.bulk.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * AssetImporterJobsBean on the deployed server: a validation job is created with its working directory
 * (id generated on save), listed, given a spreadsheet of two asset rows (as the web client uploads it)
 * and started; the job validates the rows in the background, marks the row with an unknown security
 * policy in its log and ends in ERROR; then it is deleted.
 */
public class AssetImporterJobsBeanRemoteTest
{
	@Test
	public void validationJobChecksTheRowsOfItsSpreadsheet() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImporterJobsService bean = DeployedServer.bean("AssetImporterJobsBean", AssetImporterJobsService.class);
		AssetImporterJob job = new AssetImporterJob();
		job.setName("importer-" + System.nanoTime());
		job.setInputFile("assets.xlsx");
		job.setType(AssetImporterJob.Type.VALIDATE.name());
		job.setBatchSize(10);
		job = bean.createAssetImporterJob(job, session);
		String jobId = job.getId();
		boolean listed = false;
		for (AssetImporterJob stored : bean.retrieveAssetImporterJobs(session))
		{
			listed |= stored.getId().equals(jobId);
		}
		assertTrue(listed);

		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		String policyName = job.getName() + "-policy";
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName(policyName);
		policy.setDescription("the policy of a good row");
		DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		directories.stageContentToFileName(spreadsheet(policyName), "assets.xlsx", new TeamsIdentifier(jobId), session);
		bean.startJobProcessing(job, session);
		AssetImporterJob done = bean.retrieveAssetImporterJobById(jobId, session);
		for (int i = 0; i < 120 && !"ERROR".equals(done.getStatus()) && !"COMPLETED".equals(done.getStatus()); i++)
		{
			Thread.sleep(500);
			done = bean.retrieveAssetImporterJobById(jobId, session);
		}
		assertEquals(AssetImporterJob.Status.ERROR.name(), done.getStatus());
		assertFalse(done.getValid());
		File directory = new File(directories.retrieveManagedDirectory(new TeamsIdentifier(jobId), session).getFullyQualifiedPath());
		String log = new String(Files.readAllBytes(new File(directory, "assets_ValidationLog.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Invalid security policy specified:No Such Policy"));
		assertFalse(log, log.contains(policyName));
		assertTrue(new File(directory, "assets_ValidationFile.xlsx").isFile());

		assertTrue(bean.deleteAssetImporterJob(jobId, session));
	}

	/** Model in the first cell, the header on row 3 (path, security policies), then one good and one bad row. */
	private static byte[] spreadsheet(String policyName) throws Exception
	{
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = book.createSheet("assets");
			sheet.createRow(0).createCell(0).setCellValue("ELDANEX.MODEL.DEFAULT");
			sheet.createRow(1);
			sheet.createRow(2);
			String[][] rows = { { "Path", "Security Policies" }, { "", policyName }, { "", "No Such Policy" } };
			for (int r = 0; r < rows.length; r++)
			{
				for (int c = 0; c < 2; c++)
				{
					(c == 0 ? sheet.createRow(3 + r) : sheet.getRow(3 + r)).createCell(c).setCellValue(rows[r][c]);
				}
			}
			book.write(out);
			return out.toByteArray();
		}
	}
}
