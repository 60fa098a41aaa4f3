/*
 * Counts process instances whose status is one of the given statuses, using the BPM service for
 * the session's login name. The count is returned as a Long with result code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveProcessInstancesCountByStatusTask extends TeamsTask<Long>
{
   private ProcessInstanceStatus[] _status;
   
   public RetrieveProcessInstancesCountByStatusTask(ProcessInstanceStatus[] status)
   {
	   this._status = status;
   }
   
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	      String loginName = session.getLoginName();

	      BPMService bpmService =
	              BPMServiceFactoryImpl.getInstance().getBPMService(loginName, session);
	      // The service's Long is stored directly without unboxing, so a null count passes through
	      // as the result object.
	      Long processInstancesCount = 
	    		  bpmService.retrieveProcessInstancesCountByStatus(_status);
	      
	      TaskResult taskResult =
	              new TaskResult<Long>();
	      taskResult.getResultDetails().setResultObject(processInstancesCount);
	      taskResult.getResultDetails().setResultCode(0);
	      return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	      // Rejects only a null array; an empty array or one with null entries still goes to the
	      // service.
	      super.assertParameterNotNull("ProcessStatus", _status);		
	}

}
