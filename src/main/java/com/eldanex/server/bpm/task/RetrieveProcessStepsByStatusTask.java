/*
 * Fetches one page of process steps whose status is in a given set, with optional sorting and
 * preferred language, and returns them in a TaskResult with result code 0. The constructors only
 * store the query values; executeTask gets a BPMService for the session's login name and passes
 * all of them in one call. validateRequestAndParameters checks nothing, so null values reach the
 * service unchanged.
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
 * <p><b>Purpose:</b></p> <p>Task to retrieve process steps based on process step status.
 */
public class RetrieveProcessStepsByStatusTask extends TeamsTask<List<ProcessStep>>
{
	/**
	 * Always an array once constructed: the single-status constructors wrap their argument, so a
	 * status s becomes {s}, while the array constructor keeps the caller's array reference.
	 */
	private ProcessStepStatus[] processStepStatus = null;
	private int page;
	private int count;
	private String prefLanguage;
	private String sortOrderFieldName;
	private String sortOrder;
	
	/**
	 * Leaves prefLanguage, sortOrderFieldName and sortOrder null, and those nulls are passed to
	 * retrieveProcessStepsByStatusWithSort.
	 */
	public RetrieveProcessStepsByStatusTask(ProcessStepStatus processStepStatus,
			int page, int count) {
		super();
		this.processStepStatus = new ProcessStepStatus[]{processStepStatus};
		this.page = page;
		this.count = count;
	}
	
	public RetrieveProcessStepsByStatusTask(ProcessStepStatus processStepStatus, 
			String sortOrderFieldName, String sortOrder,
			int page, int count, String prefLanguage) {
		super();
		this.processStepStatus = new ProcessStepStatus[]{processStepStatus};
		this.page = page;
		this.count = count;
		this.prefLanguage = prefLanguage;
		this.sortOrderFieldName = sortOrderFieldName;
		this.sortOrder = sortOrder;
	}	
	
	public RetrieveProcessStepsByStatusTask(ProcessStepStatus[] processStepStatus,
			String sortOrderFieldName, String sortOrder,	
			int page, int count, String prefLanguage) {
		super();
		this.processStepStatus = processStepStatus;
		this.page = page;
		this.count = count;
		this.prefLanguage = prefLanguage;
		this.sortOrderFieldName = sortOrderFieldName;
		this.sortOrder = sortOrder;
	}
	
	@Override
	protected TaskResult<List<ProcessStep>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Initialize the business object
		BPMService bpmService;
		// The service is looked up on each execution from the request's session, so the task
		// itself holds no service or user state.
		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		List<ProcessStep> resultObj =
			bpmService.retrieveProcessStepsByStatusWithSort(processStepStatus, sortOrderFieldName,sortOrder, page,count,
                prefLanguage);
		TaskResult<List<ProcessStep>> taskResult =
			new TaskResult<List<ProcessStep>>();

		taskResult.getResultDetails().setResultObject(resultObj);
		// Code 0 is set only after the service returns; a BaseTeamsException from it propagates
		// instead.
		taskResult.getResultDetails().setResultCode(0);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

		
	}
	
	
}
