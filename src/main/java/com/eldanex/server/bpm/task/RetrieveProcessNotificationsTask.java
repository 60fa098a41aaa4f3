/*
 * Looks up the notification for one process step through the BPM service for the session's login
 * name, and returns it with result code 0. The step id is not validated.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessNotification;
import com.eldanex.bpm.ProcessStepId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveProcessNotificationsTask extends TeamsTask<ProcessNotification>
{
   /**
    * Set by the constructor and never changed; it may be null, since nothing checks it.
    */
   private ProcessStepId processStepId = null;
   
   public RetrieveProcessNotificationsTask(ProcessStepId processStepId)
   {
      this.processStepId = processStepId;
   }
   
	@Override
	protected TaskResult<ProcessNotification> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
      ProcessNotification processStep = null;

      BPMService bpmService =
              BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
      // The result object is whatever the service returns for that step, null included.
      processStep = bpmService.retrieveProcessNotification(processStepId);

      TaskResult<ProcessNotification> taskResult = new TaskResult<ProcessNotification>();
      taskResult.getResultDetails().setResultObject(processStep);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
	}

	/**
	 * No checks are made, so a null step id reaches the service unchanged.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
      
	}

}
