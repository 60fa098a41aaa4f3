/*
 * Returns one page of process instances whose status is among the given statuses, through the BPM
 * service created for the session's login name. The status array must not be null, while page and
 * count are forwarded without any check.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class RetrieveProcessInstancesByStatusTask extends TeamsTask<List<ProcessInstance>>
{
   private ProcessInstanceStatus[] _status;
   /**
    * Page and count are stored as given; nothing here limits them to positive values.
    */
   private int _page;
   private int _count;
   
   
   public RetrieveProcessInstancesByStatusTask(ProcessInstanceStatus[] status, int page, int count)
   {
	   this._status = status;
	   this._page = page;
	   this._count = count;
   }
   
	@Override
	protected TaskResult<List<ProcessInstance>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
	      String loginName = session.getLoginName();

	      BPMService bpmService =
	              BPMServiceFactoryImpl.getInstance().getBPMService(loginName, session);
	      // The array, page and count go to the service unchanged, so how pages are numbered is
	      // decided there.
	      List<ProcessInstance> processInstances = bpmService.retrieveProcessInstancesByStatus
	    		  (_status, _page, _count);
	      
	      TaskResult taskResult =
	              new TaskResult<List<ProcessInstance>>();
	      taskResult.getResultDetails().setResultObject(processInstances);
	      taskResult.getResultDetails().setResultCode(0);
	      return taskResult;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	      // Only the array reference is checked; an empty array or one holding null elements still
	      // passes.
	      super.assertParameterNotNull("ProcessStatus", _status);	
	}

}
