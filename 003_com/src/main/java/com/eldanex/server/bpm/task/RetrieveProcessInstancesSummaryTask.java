/*
 * Retrieves a collection of process instances matching request criteria from the BPM service.
 * Unlike the other retrieval tasks here, it stores the collection through setResultObject on the
 * task result itself and sets no result code.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstanceCollection;
import com.eldanex.bpm.ProcessInstanceRequestCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveProcessInstancesSummaryTask extends TeamsTask<ProcessInstanceCollection>
{
	/**
	 * Criteria passed unchanged to retrieveProcessInstances; it is the only value this task
	 * validates.
	 */
	private ProcessInstanceRequestCriteria criteria = null;
	private static final Log log = LogFactory.getLog(RetrieveProcessInstancesSummaryTask.class);

	public RetrieveProcessInstancesSummaryTask(ProcessInstanceRequestCriteria 
			criteria)
	{
		this.criteria = criteria;
	}

	@Override 
	protected void validateRequestAndParameters(TaskRequest request, 
			SecuritySession session) throws BaseTeamsException 
	{
		// A null criteria object is rejected, but its contents are not inspected.
		assertParameterNotNull("Process Instances Request Criteria", criteria);
	}

	@Override
	protected TaskResult<ProcessInstanceCollection> executeTask(TaskRequest
			request, SecuritySession session) throws BaseTeamsException 
	{
		log.debug("Retrieving process instances summary from Process Server");

		ProcessInstanceCollection response = null;
		// Created before the service call but filled only after it returns; an exception from the
		// service propagates and this result is never returned.
		TaskResult<ProcessInstanceCollection> taskResult = new 
			TaskResult<ProcessInstanceCollection>();

		String loginName = session.getLoginName();

		BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(loginName,
				session);
		response = bpmService.retrieveProcessInstances(criteria);
		taskResult.setResultObject(response);

		return taskResult;
	  }
   
}
