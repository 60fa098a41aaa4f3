/*
 * Searches for process instances by a value held in their process data, using the BPM service for
 * the session's login name. validateRequestAndParameters requires the object name, variable name
 * and value to be non-null. The load flag is forwarded to the service as its last argument, and
 * the list found is returned with code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class RetrieveProcessInstancesByProcessDataValueTask extends
      TeamsTask<List<ProcessInstance>>
{

   private String processDataVariableName;

   private String processDataVariableValue;

   private String processDataObjectName;

   /**
    * Defaults to false, but the constructor always overwrites it with the flag it is given.
    */
   private boolean loadProcessData = false;

   /**
    * Parameter names differ from the field names: the object name comes first, then the variable
    * name, then the value, then the load flag.
    */
   public RetrieveProcessInstancesByProcessDataValueTask(
         String processDataObject, String processDataName,
         String processDataValue, boolean loadProcessDataContext){

      this.processDataVariableName = processDataName;
      this.processDataVariableValue = processDataValue;
      this.processDataObjectName = processDataObject;
      this.loadProcessData=loadProcessDataContext;

   }

   @Override
   protected TaskResult<List<ProcessInstance>> executeTask(
         TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      String loginName = session.getLoginName();

      BPMService bpmService = BPMServiceFactoryImpl.getInstance()
            .getBPMService(loginName, session);

      // Arguments reach the service in the order object name, variable name, value, load flag.
      List<ProcessInstance> pIds = bpmService
            .retrieveProcessInstancesByProcessDataValue(processDataObjectName,
                  processDataVariableName, processDataVariableValue,
                  loadProcessData);
      TaskResult taskResult = new TaskResult<List<ProcessInstance>>();
      taskResult.getResultDetails().setResultObject(pIds);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException
   {

      // Only null is rejected; empty strings pass these checks.
      super.assertParameterNotNull("ProcessDataVariableName",
            processDataVariableName);
      super.assertParameterNotNull("ProcessDataVariableValue",
            processDataVariableValue);
      super.assertParameterNotNull("ProcessDataObjectName", processDataObjectName);

   }

}
