package com.eldanex.server.bpm.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.bpm.BulkProcessingProcessInstanceResult;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.ProcessNotification;
import com.eldanex.bpm.ProcessStep;
import com.eldanex.bpm.ProcessStepId;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

/**
 * BusinessProcessBean on the deployed server, through the BPM server's stand-in (setting
 * BPM/SERVER/BPM_CONCRETE_CLASS): the processes offered are those of the shipped business process rules;
 * processes are started by name, routed step by step through the notification of their active step, found
 * by their process data, and ended with their sub-processes; each end gives its internal BPM connection back
 * (the pool holds ten), so more ended processes than that still answer; an export with no downloadable
 * directory gives no download link.
 */
public class BusinessProcessBeanRemoteTest
{
	private static ProcessInstanceContext context(String requestId)
	{
		ProcessInstanceContext context = new ProcessInstanceContext();
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", requestId);
		context.getProcessData().put("request", request);
		return context;
	}

	private static ProcessStep activeStep(BusinessProcessService bpm, ProcessInstanceId instanceId, SecuritySession session) throws Exception
	{
		for (ProcessStep step : bpm.retrieveProcessStepsByStatus(ProcessStepStatus.ACTIVE, 0, 0, session, "en_US"))
		{
			if (step.getProcessInstanceId().equals(instanceId))
			{
				return step;
			}
		}
		return null;
	}

	@Test(timeout = 120000)
	public void processesRunTheirStepsAndEndWithTheirSubProcesses() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		String requestId = UUID.randomUUID().toString();
		Set<String> configured = new TreeSet<String>();
		for (ProcessDefinition definition : bpm.retrieveConfiguredProcessDefinitions(true, true, session))
		{
			configured.add(definition.getName());
		}
		assertEquals(new TreeSet<String>(Arrays.asList("Approval", "BulkEdit", "DefaultExport", "DefaultImport", "Publication")), configured);

		InstantiateProcessResult approval = bpm.instantiateProcessByName(session, "Approval", context(requestId), false);
		InstantiateProcessResult publication = bpm.instantiateProcessByName(session, "Publication", context("p" + requestId), false);
		InstantiateProcessResult unknown = bpm.instantiateProcessByName(session, "No such process " + requestId, context(requestId), false);
		assertNull(unknown.getProcessInstanceId());
		assertEquals(Collections.singletonList("PROCESS_NOT_FOUND"), unknown.getFailureMessages());

		ProcessInstanceId approvalId = approval.getProcessInstanceId();
		// declared as ids, the task hands back the instances themselves
		List<?> found = bpm.retrieveProcessInstancesByProcessDataValue("request", "id", requestId, false, session);
		assertEquals(1, found.size());
		assertEquals(approvalId, ((ProcessInstance<?>) found.get(0)).getId());

		// answering the notification of the active step routes the process to its next step, then ends it
		ProcessStep review = activeStep(bpm, approvalId, session);
		assertEquals("Review", review.getName());
		ProcessNotification notification = bpm.retrieveProcessNotification(review.getId(), session);
		bpm.processNotificationResponse(notification, session);
		assertEquals("Approve", activeStep(bpm, approvalId, session).getName());
		assertEquals(ProcessStepStatus.COMPLETED, bpm.retrieveProcessStep(new ProcessStepId(review.getId().asString()), "en_US", session).getStatus());
		bpm.processNotificationResponse(bpm.retrieveProcessNotification(activeStep(bpm, approvalId, session).getId(), session), session);
		assertEquals(ProcessInstanceStatus.COMPLETED, bpm.retrieveProcessInstance(session, approvalId).getStatus());

		// Publication's first step runs Approval as its sub-process: ending Publication ends both
		BulkProcessingProcessInstanceResult ended = bpm.setProcessInstanceStatus(publication.getProcessInstanceId(), ProcessInstanceStatus.COMPLETED, session);
		assertEquals(0, ended.getResultCode());
		assertEquals(2, ended.getSuccessfulObjects().size());
		assertEquals(publication.getProcessInstanceId(), ended.getSuccessfulObjects().get(1).getId());
		for (ProcessInstance<?> instance : ended.getSuccessfulObjects())
		{
			assertEquals(ProcessInstanceStatus.COMPLETED, bpm.retrieveProcessInstance(session, instance.getId()).getStatus());
		}
		assertTrue(new String(bpm.retrieveProcessInstanceGraph(session, approvalId), "UTF-8").contains("Approve [COMPLETED]"));

		for (int i = 0; i < 11; i++)
		{
			ProcessInstanceId approvalToEnd = bpm.instantiateProcessByName(session, "Approval", context(i + requestId), false).getProcessInstanceId();
			assertEquals(0, bpm.setProcessInstanceStatus(approvalToEnd, ProcessInstanceStatus.COMPLETED, session).getResultCode());
		}
	}

	@Test(timeout = 120000)
	public void exportWithoutDownloadableDirectoryGivesNoDownloadUrl() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		ExportJobProcessContext context = new ExportJobProcessContext();
		context.setExportJobId(Long.toString(System.nanoTime()));
		ProcessInstanceId exportId = bpm.instantiateProcessByName(session, "DefaultExport", context, false).getProcessInstanceId();
		ProcessInstance<?> export = bpm.retrieveProcessInstance(session, exportId);
		assertTrue(export.getProcessDetails().isExport());
		assertNull(export.getProcessDetails().getDownloadUrl());
		assertNull(export.getProcessDetails().getRelativeDownloadUrl());
	}
}
