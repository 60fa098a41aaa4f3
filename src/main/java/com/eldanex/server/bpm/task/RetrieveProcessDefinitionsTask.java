/*
 * Loads every process definition from the BPM service for the session's login name. It then
 * narrows the list with BusinessProcessRuleFilterTask, using the context given at construction,
 * and returns the filtered list with code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class RetrieveProcessDefinitionsTask extends TeamsTask<List<ProcessDefinition>>
{
   /**
    * Context the filter is given along with the definitions; it is stored as supplied, null
    * included, because nothing here checks it.
    */
   private ProcessInstanceContext _context;

   public RetrieveProcessDefinitionsTask(ProcessInstanceContext processContext)
   {
      _context = processContext;
   }

   protected TaskResult<List<ProcessDefinition>> executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
      List<ProcessDefinition> processDefinitions = bpmService.retrieveAllProcessDefinitions();
      // Filter the Process Definitons before returning to client
      BusinessProcessRuleFilterTask filter = new BusinessProcessRuleFilterTask(_context, processDefinitions);
      // The unfiltered list is replaced by the filter's result, so callers only receive what the
      // filter returns. The filter runs with the same request and session as this task.
      processDefinitions = filter.execute(request, session).getResultObject();
      TaskResult<List<ProcessDefinition>> taskResult = new TaskResult<List<ProcessDefinition>>();
      taskResult.getResultDetails().setResultObject(processDefinitions);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
   }

   /**
    * No request or parameter checks are made, so the context goes to the filter unchecked.
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
      
   }

}
