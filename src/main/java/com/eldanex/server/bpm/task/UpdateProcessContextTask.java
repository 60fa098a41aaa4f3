/*
 * Updates the context of one process instance through the BPM service for the session's login
 * name, optionally with a process step status. It returns a raw TaskResult with result code 0 and
 * no result object. The two constructors differ only in whether status is set.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * <p><b>Purpose:</b></p> <p>Task to update the process context with the given process instance ID and optional step status.
 */
public class UpdateProcessContextTask extends TeamsTask{
	ProcessInstanceId processInstanceId = null;
	ProcessInstanceContext processInstanceContext = null;
    /**
     * Stays null with the two-argument constructor, and that null is passed to
     * updateProcessContext as is.
     */
    ProcessStepStatus status = null;

	public UpdateProcessContextTask(ProcessInstanceId processInstanceId, 
			ProcessInstanceContext processInstanceContext) {
		super();
		this.processInstanceId = processInstanceId;
		this.processInstanceContext = processInstanceContext;
	}
	public UpdateProcessContextTask(ProcessInstanceId processInstanceId, 
			ProcessInstanceContext processInstanceContext, ProcessStepStatus status) {
		super();
		this.processInstanceId = processInstanceId;
		this.processInstanceContext = processInstanceContext;
		this.status = status;
	}	
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Initialize the business object
		BPMService bpmService;
		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		bpmService.updateProcessContext(processInstanceId, processInstanceContext, status);

		TaskResult taskResult =
			new TaskResult();
		// Code 0 is set only after updateProcessContext returns; a BaseTeamsException from it
		// skips building the result.
		taskResult.getResultDetails().setResultCode(0);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

		
	}
	
	
}
