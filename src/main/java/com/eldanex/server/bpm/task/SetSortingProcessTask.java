/*
 * Asks the BPM service, obtained for the session's login name, to set up sorting for process steps
 * of one status. It then returns an empty TaskResult with no result object and no explicit result
 * code.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessStep;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

/**
 * <p><b>Purpose:</b></p> <p>Task to set up sorting for process steps of the given process step status.
 */
public class SetSortingProcessTask extends TeamsTask<List<ProcessStep>>
{
	private ProcessStepStatus processStepStatus = null;
	
	public SetSortingProcessTask(ProcessStepStatus processStepStatus) {
		super();
		this.processStepStatus = processStepStatus;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Initialize the business object
		BPMService bpmService;
		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		// The status goes through as given, null included, because validateRequestAndParameters
		// performs no checks.
		bpmService.setSortingProcess(processStepStatus);

		return new TaskResult();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
