package com.eldanex.server.bpm.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessStep;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.common.NameValue;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * BPMRouteActiveStepBean on the deployed server, sent the route message of an event carrying a process
 * instance id (here an outside sender's event; the program's own is the staged event of a managed directory
 * that belongs to a process, BulkImportTest): the process's active step is completed, with the event's
 * process data saved first, and an event without a process id is left alone. Routes that fail (a process
 * instance the process server does not know) give their internal BPM connection back: after more of them
 * than the pool holds (ten), routing still works.
 */
public class BPMRouteActiveStepBeanRemoteTest
{
	private static void send(List<NameValue> data) throws Exception
	{
		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 4, EventConstants.IMPORT_JOB_FINISHED_EVENT_ID);
		event.setUserId(new UserIdentifier("TSERVER"));
		event.setData(data);
		DeployedServer.send("eldanex.bpm-route-activestep", false, EventUtils.createEventMap(event, "TSERVER"));
	}

	private static ProcessStep activeStep(BusinessProcessService bpm, ProcessInstanceId id, SecuritySession session) throws Exception
	{
		for (ProcessStep step : bpm.retrieveProcessStepsByStatus(ProcessStepStatus.ACTIVE, 0, 0, session, "en_US"))
		{
			if (step.getProcessInstanceId().equals(id))
			{
				return step;
			}
		}
		for (ProcessStep step : bpm.retrieveProcessStepsByStatus(ProcessStepStatus.AGENT, 0, 0, session, "en_US"))
		{
			if (step.getProcessInstanceId().equals(id))
			{
				return step;
			}
		}
		return null;
	}

	@Test
	public void routeEventCompletesTheActiveStepAfterSavingItsData() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		ProcessInstanceId id = bpm.instantiateProcessByName(session, "Approval", new ProcessInstanceContext(), false).getProcessInstanceId();

		List<NameValue> noProcess = new ArrayList<NameValue>();
		noProcess.add(new NameValue("JobId", "1"));
		send(noProcess);

		long mark = ServerLog.mark();
		String unknown = "PI-unknown-" + System.nanoTime() + "-";
		for (int i = 0; i < 11; i++)
		{
			List<NameValue> failing = new ArrayList<NameValue>();
			failing.add(new NameValue("ProcessInstanceId", unknown + i));
			send(failing);
		}
		for (int i = 0; i < 11; i++)
		{
			assertNotNull("route " + i + " was not tried", ServerLog.await(mark, 30000, "No process instance " + unknown + i + "\\b"));
		}

		HashMap<String, Object> processData = new HashMap<String, Object>();
		processData.put("approver", "tsuper");
		List<NameValue> route = new ArrayList<NameValue>();
		route.add(new NameValue("ProcessInstanceId", id.asString()));
		route.add(new NameValue("ProcessName", "Approval"));
		route.add(new NameValue("PARAMETER__SAVE_PROCESS_CONTEXT", "true"));
		route.add(new NameValue("PARAMETER__PROCESS_CONTEXT", Base64.encodeBase64String(ObjectSerializationUtils.serializeObject(processData))));
		send(route);

		for (int i = 0; i < 60 && "Review".equals(activeStep(bpm, id, session).getName()); i++)
		{
			Thread.sleep(500);
		}
		assertEquals("Approve", activeStep(bpm, id, session).getName());
		assertEquals("tsuper", bpm.retrieveProcessInstanceWithContext(session, id, true).getProcessInstanceContext().getProcessData().get("approver"));
	}
}
