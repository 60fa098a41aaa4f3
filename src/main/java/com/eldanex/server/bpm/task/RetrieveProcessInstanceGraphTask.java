/*
 * Retrieves the graph of one process instance as raw bytes from the BPM service for the session's
 * login name, and returns them unchanged with result code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveProcessInstanceGraphTask extends TeamsTask<byte[]>
{
   private ProcessInstanceId _processInstanceId;

   public RetrieveProcessInstanceGraphTask(ProcessInstanceId processInstanceId)
   {
      _processInstanceId = processInstanceId;
   }

   protected TaskResult<byte[]> executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      // Starts as null and is overwritten by the service result, so the result object is null only
      // when the service itself returns null.
      byte[] result = null;
      BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
      result = bpmService.retrieveProcessInstanceGraph(_processInstanceId);
      TaskResult<byte[]> taskResult = new TaskResult<byte[]>();
      taskResult.getResultDetails().setResultObject(result);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
   }

   /**
    * Nothing is validated here, so a null instance id is passed to the service as is.
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
      
   }

}
