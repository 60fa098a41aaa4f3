/*
 * Counts process steps with one status using a BPMService obtained for the session's login name,
 * and returns the count in a TaskResult with result code 0. The status is fixed at construction
 * and not validated, so null reaches the service.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * <p><b>Purpose:</b></p> <p>Task to retrieve process steps count by status.
 */
public class RetrieveProcessStepsCountByStatusTask extends TeamsTask<Long> {
	private ProcessStepStatus processStepStatus = null;

	public RetrieveProcessStepsCountByStatusTask(ProcessStepStatus processStepStatus) {
		super();
		this.processStepStatus = processStepStatus;
	}
	
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Initialize the business object
		BPMService bpmService;
		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		Long resultObj =
			bpmService.retrieveProcessStepsCountByStatus(processStepStatus);
		TaskResult<Long> taskResult =
			new TaskResult<Long>();

		// The service's Long is stored as is, with no unboxing, so a null count stays null in the
		// result.
		taskResult.getResultDetails().setResultObject(resultObj);
			taskResult.getResultDetails().setResultCode(0);
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

		
	}
	
	
}
