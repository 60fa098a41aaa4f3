package com.eldanex.server.transformer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.content.ContentData;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationStatus;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.transformer.TransformerConstants;
import com.weldero.job.Job;
import com.weldero.server.job.step.export.ExportJobRemoteTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * AsyncTransformationJobProcessingBean: DMTS's callback (DMTSCallback.do, web tier, outside) sends it each answer of a
 * transformation job, which the test plays for the metadata writing of an export of two imported assets (the jobs
 * registered as their submission registers them); the bean's login as the requester is refused by the licence check.
 * Its work after the login is run here with the internal session: each answer's written file replaces the exported
 * file (processMessage), and the answer is recorded on its job (UpdateTransformationJobTask, set up as the bean's
 * onMessage sets it; none without its DMTS job id). The refused answer is taken once, recorded as a processing error
 * and logged, and its connection goes back to the pool. The jobs belong to an export job stopped as the step that
 * submits them leaves it: the last answer restarts it (RestartJobMDBean), the first alone does not.
 */
public class AsyncTransformationJobProcessingBeanRemoteTest
{
	@Test
	public void answersOfTheMetadataWritingReplaceTheExportedFiles() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String unique = Long.toString(System.nanoTime());
		File areas = new File(System.getenv("TEAMS_HOME"), "data/cs/working_area");
		File workingDir = new File(areas, "export-dmts-" + unique);
		File dmtsArea = new File(areas, "dmts");
		workingDir.mkdirs();
		dmtsArea.mkdirs();
		Job exportJob = ExportJobRemoteTest.startExport(session);
		long jobInstanceId = ExportJobRemoteTest.instanceOf(exportJob);
		// a step that submits DMTS jobs stops its job (StepStatus.STOP) until they are answered: played on its execution
		ExportJobRemoteTest.count("UPDATE OTMM_JOB_EXECUTION SET STATUS = 'STOPPED', EXIT_CODE = 'STOPPED' WHERE JOB_INSTANCE_ID = ?",
				jobInstanceId);
		Map<String, ?> setters = Map.of("OtmmJobId", exportJob.getJobId(), "JobName", "ExportJob");
		List<File> exported = new ArrayList<File>();
		List<String> answers = new ArrayList<String>();
		List<TransformationJobDetails> jobs = new ArrayList<TransformationJobDetails>();
		for (AssetIdentifier assetId : ImportedAssets.importAssets("dmts-answer", 2))
		{
			int i = jobs.size();
			File file = new File(workingDir, "exported-" + i + ".txt");
			Files.write(file.toPath(), "without metadata".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dmtsArea, unique + "-" + i + ".txt").toPath(), ("with metadata " + i).getBytes(StandardCharsets.UTF_8));
			exported.add(file);
			ContentData content = new ContentData();
			content.setFile(file);
			TransformationJobData data = new TransformationJobData(TransformerConstants.TRANSFORMER_ID_WRITE_METADATA, content, workingDir, null, 0L);
			data.setOtmmJobId(exportJob.getJobId());
			data.setJobInstanceId(jobInstanceId);
			data.setJobType("ExportJob");
			data.setContinueTransformationChain(true);
			data.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.METADATA);
			TransformationJobRequest request = new TransformationJobRequest();
			FileData source = new FileData();
			source.setFilename(file.getName());
			request.setSourceFile(source);
			TransformationJobDetails job = new TransformationJobDetails();
			job.setDmtsJobId("dmts-" + unique + "-" + i);
			job.setStatus("InProgress");
			job.setAssetId(assetId.asString());
			job.setJobInstanceId(jobInstanceId);
			job.setOtmmJobId(exportJob.getJobId());
			job.setTransformationRequest(JacksonSerializationUtil.serializeObject(request));
			job.setTransformationJobData(JacksonSerializationUtil.serializeObject(data));
			job.setTransformationType("METADATA");
			InServer.task(RegisterTransformationJobTask.class, session, job);
			jobs.add(job);
			answers.add(JacksonSerializationUtil.serializeObject(answer(job.getDmtsJobId(), unique + "-" + i + ".txt")));
		}

		int connections = connections();
		long mark = ServerLog.mark();
		send(jobs.get(0), answers.get(0), session.getLoginName());
		assertNotNull(ServerLog.await(mark, 60_000, "An error occured while processing the transformation job response:[^\\n]*license.not.found"));
		// the refusal leaves no session: the answer is still recorded and logged, and its connection goes back to the pool
		assertNotNull(ServerLog.await(mark, 60_000, "ASSET TRANSFORMATION IS COMPLETED[^\\n]*" + jobs.get(0).getDmtsJobId()));
		assertTrue(connections() < connections + 5);
		// it is recorded as a processing error; its work after the login is played below as the job's first answer
		try (Connection db = Database.connect())
		{
			assertEquals(1, Database.prepare(db, "UPDATE OTMM_TRANSFORMATIONS_DETAILS SET STATUS = 'InProgress' WHERE JOB_ID = ? AND STATUS = 'ProcessingError'",
				jobs.get(0).getDmtsJobId()).executeUpdate());
		}

		for (int i = 0; i < jobs.size(); i++)
		{
			TransformationJobResponse response = JacksonSerializationUtil.deserializeString(answers.get(i),
					new TransformationJobResponse());
			TransformationJobData data = JacksonSerializationUtil.deserializeString(
					jobs.get(i).getTransformationJobData(), new TransformationJobData());
			InServer.handler(AsyncTransformationJobProcessingBean.class, "processMessage", session, answers.get(i), response, data, jobs.get(i),
					Boolean.FALSE);
			assertEquals("with metadata " + i, new String(Files.readAllBytes(exported.get(i).toPath()), StandardCharsets.UTF_8));
			assertFalse(new File(dmtsArea, unique + "-" + i + ".txt").exists());
		}
		String executions = "SELECT COUNT(*) FROM OTMM_JOB_EXECUTION WHERE JOB_INSTANCE_ID = ?";
		InServer.task(UpdateTransformationJobTask.class, setters, session, answers.get(0), jobs.get(0).getDmtsJobId(), jobInstanceId,
				"Completed", false, null);
		TransformationJobDetails recorded = (TransformationJobDetails) InServer.task(RetrieveTransformationJobDetailsTask.class, session,
				jobs.get(0).getDmtsJobId());
		assertEquals("Completed", recorded.getStatus());
		assertEquals(answers.get(0), recorded.getTransformationResponse());
		assertEquals("InProgress", ((TransformationJobDetails) InServer.task(RetrieveTransformationJobDetailsTask.class, session,
				jobs.get(1).getDmtsJobId())).getStatus());
		assertEquals(1, ExportJobRemoteTest.count(executions, jobInstanceId));
		InServer.task(UpdateTransformationJobTask.class, setters, session, answers.get(1), jobs.get(1).getDmtsJobId(), jobInstanceId,
				"Completed", false, null);
		for (int i = 0; i < 120 && ExportJobRemoteTest.count(executions, jobInstanceId) < 2; i++)
		{
			Thread.sleep(500);
		}
		assertEquals(2, ExportJobRemoteTest.count(executions, jobInstanceId));
		try
		{
			InServer.task(UpdateTransformationJobTask.class, session, answers.get(1), null, jobInstanceId, "Completed", false, null);
			fail("an answer was recorded without its DMTS job id");
		}
		catch (BaseTeamsException expected)
		{
		}
	}

	/** The database's open connections (the server's pools hold theirs open). */
	private static int connections() throws Exception
	{
		try (Connection db = Database.connect(); ResultSet rs = db.createStatement().executeQuery(
			"SELECT COUNT(*) FROM pg_stat_activity WHERE datname = current_database()"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	/** DMTS's answer to a metadata writing job: completed, the written file in DMTS's working area. */
	private static TransformationJobResponse answer(String dmtsJobId, String resultFile)
	{
		TransformationStatus status = new TransformationStatus();
		status.setCode("Completed");
		TransformationResult result = new TransformationResult();
		result.setStatus("OK");
		result.setResultFile(resultFile);
		TransformationJobResponse response = new TransformationJobResponse();
		response.setJobId(dmtsJobId);
		response.setStatus(status);
		response.setOperationResults(Collections.singletonList(result));
		return response;
	}

	/** Sends the answer as DMTS's callback does (an outside JMS sender, user bpmevents of scripts/start.sh). */
	private static void send(TransformationJobDetails job, String answer, String loginName) throws Exception
	{
		DeployedServer.send("opentext.AsynctransformationJobProcessingQueue", false, Map.of("transformationJobDetails",
			ObjectSerializationUtils.serializeObject(job), "transformationResponseJSON", answer, "loginName", loginName));
	}
}
