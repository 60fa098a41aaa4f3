/*
 * Fetches a single process definition by id through the BPM service created for the session's
 * login name, and wraps it in a task result with code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveProcessDefinitionTask extends TeamsTask<ProcessDefinition>
{
   private ProcessDefinitionId _processDefinitionId;

   public RetrieveProcessDefinitionTask(ProcessDefinitionId processDefinitionId)
   {
      _processDefinitionId = processDefinitionId;
   }

   /**
    * Whatever the service returns, null included, becomes the result object without any check, and
    * the result code is set to 0 either way.
    */
   protected TaskResult<ProcessDefinition> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
      ProcessDefinition processDefinition = bpmService.retrieveProcessesDefinition(_processDefinitionId);
      TaskResult<ProcessDefinition> taskResult = new TaskResult<ProcessDefinition>();
      taskResult.getResultDetails().setResultObject(processDefinition);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
   }

   /**
    * Nothing is validated here, so a null definition id is handed straight to the BPM service.
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
      
   }

}
