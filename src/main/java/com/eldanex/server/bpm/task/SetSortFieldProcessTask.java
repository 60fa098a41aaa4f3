/*
 * Forwards a sort-field setting, made of a field name, a record placeholder and a process step
 * status, to the BPM service for the session's login name. It returns an empty raw TaskResult, so
 * the List<ProcessStep> type parameter is never filled. Failures reach callers only as a
 * BaseTeamsException.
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
 * <p><b>Purpose:</b></p> <p>Task to set the sort field for process steps of the given process step status.
 */
public class SetSortFieldProcessTask extends TeamsTask<List<ProcessStep>>
{
	private ProcessStepStatus processStepStatus = null;
    private String fieldName;
    private String recordPlaceholder;
	
	/**
	 * Arguments are stored as given and validateRequestAndParameters checks nothing, so nulls
	 * reach setSortFieldProcess.
	 */
	public SetSortFieldProcessTask(String fieldName, String recordPlaceholder, 
			ProcessStepStatus processStepStatus) {
		super();
		this.fieldName = fieldName;
		this.recordPlaceholder = recordPlaceholder;
		this.processStepStatus = processStepStatus;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Initialize the business object
		BPMService bpmService;
		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		bpmService.setSortFieldProcess(fieldName, recordPlaceholder, processStepStatus);

		return new TaskResult();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
