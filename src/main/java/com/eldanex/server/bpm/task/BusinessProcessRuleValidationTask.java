/*
 * Checks a process instance context against the business process rules registered for a process's
 * name and merges their verdicts into one result. The process definition is used as given, or
 * fetched from the session's BPM service by id, or by name when no id is set. BPM lookup failures
 * do not propagate; each is turned into a NO_ACCESS result carrying one message code. The rules
 * then run in the order returned by BusinessProcessRuleManager.getFilters. All their messages are
 * appended in that order, and the result with the highest value is kept.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.process.rules.BusinessProcessFilterResultType;
import com.eldanex.server.bpm.process.rules.BusinessProcessRule;
import com.eldanex.server.bpm.process.rules.BusinessProcessRuleManager;
import com.eldanex.server.bpm.process.rules.BusinessProcessValidationResult;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

public class BusinessProcessRuleValidationTask extends
      TeamsTask<BusinessProcessValidationResult>
{
   /**
    * When set, through the constructor or setProcessDefinition, no BPM lookup is made and the id
    * and name fields are ignored.
    */
   private ProcessDefinition _processDefinition;
   private ProcessDefinitionId _processDefinitionId;
   private ProcessInstanceContext _processInstanceContext;
   private String _processName;
   
   public BusinessProcessRuleValidationTask(ProcessInstanceContext processInstanceContext)
   {
      _processInstanceContext = processInstanceContext;
   }

   public BusinessProcessRuleValidationTask(String processName, ProcessInstanceContext processInstanceContext)
   {
      _processName = processName;
      _processInstanceContext = processInstanceContext;
   }
   
   public BusinessProcessRuleValidationTask(
         ProcessDefinitionId processDefinitionId,
         ProcessInstanceContext processInstanceContext)
   {
      _processDefinitionId = processDefinitionId;
      _processInstanceContext = processInstanceContext;
   }

   public BusinessProcessRuleValidationTask(
         ProcessDefinition processDefinition,
         ProcessInstanceContext processInstanceContext)
   {
      _processDefinition = processDefinition;
      _processInstanceContext = processInstanceContext;
   }

   @Override
   protected TaskResult<BusinessProcessValidationResult> executeTask(
         TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      //fetch process
      if (_processDefinition == null)
      {
         try
         {
            // The id lookup is preferred when both an id and a name are set.
            BPMService bpmService = BPMServiceFactoryImpl.getInstance()
            .getBPMService(session.getLoginName(), session);
            
            if (_processDefinitionId != null)
            {
               _processDefinition = bpmService.retrieveProcessesDefinition(_processDefinitionId);
            }
            else
            {
               _processDefinition = bpmService.retrieveProcessesDefinitionByName(_processName);
            }                     
         }
         catch (EldanexBpmException e)
         {
            // Each of the three catch branches returns early with NO_ACCESS and a single message
            // code (PROCESS_NOT_FOUND, BPM_AUTHENTICATION_ERROR or BPM_SERVER_DOWN), so the rules
            // are never run.
            BusinessProcessValidationResult validationResult = new BusinessProcessValidationResult();
            validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
            validationResult.setMessages(new ArrayList<String>());
            validationResult.getMessages().add("PROCESS_NOT_FOUND");
            
            TaskResult<BusinessProcessValidationResult> taskResult = new TaskResult<BusinessProcessValidationResult>();
            taskResult.setResultObject(validationResult);
            return taskResult;            
         }
         catch (BpmAuthenticationException e)
         {
            BusinessProcessValidationResult validationResult = new BusinessProcessValidationResult();
            validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
            validationResult.setMessages(new ArrayList<String>());
            validationResult.getMessages().add("BPM_AUTHENTICATION_ERROR");
            
            TaskResult<BusinessProcessValidationResult> taskResult = new TaskResult<BusinessProcessValidationResult>();
            taskResult.setResultObject(validationResult);
            return taskResult;
         }
         catch (BpmConnectionException e)
         {
            BusinessProcessValidationResult validationResult = new BusinessProcessValidationResult();
            validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
            validationResult.setMessages(new ArrayList<String>());
            validationResult.getMessages().add("BPM_SERVER_DOWN");
            
            TaskResult<BusinessProcessValidationResult> taskResult = new TaskResult<BusinessProcessValidationResult>();
            taskResult.setResultObject(validationResult);
            return taskResult;
         }
      }
      
      String processName = _processDefinition.getName();

      BusinessProcessValidationResult sumOfResults = new BusinessProcessValidationResult();
      List<BusinessProcessRule> filters = BusinessProcessRuleManager.getFilters( processName );
      
      for( BusinessProcessRule businessProcessFilter : filters )
      {
         BusinessProcessValidationResult result = 
            businessProcessFilter.filterProcessInstanceContext(_processInstanceContext, request, session);
         
         // Messages list is created lazily, so with no rules or no messages it stays null in the
         // returned result.
         if( ( result.getMessages() != null ) && ( result.getMessages().size() > 0 ) )
         {
            if( sumOfResults.getMessages() == null )
            {
               sumOfResults.setMessages(new ArrayList<String>());
            }
            sumOfResults.getMessages().addAll( result.getMessages() );
         }
         
         // Starting from 0 means a rule result whose value is 0 or less never replaces a null
         // merged result, so the merged result can stay null.
         int currentResultValue = 0;
         
         if( sumOfResults.getResult() != null )
         {
            currentResultValue = sumOfResults.getResult().getValue();
         }
         
         // Worked example: rule results with values 1, 3 and 2 leave the merged result at 3; a
         // later result with an equal value does not replace an earlier one, and null results are
         // skipped.
         if( ( result.getResult() != null ) &&
               ( currentResultValue < result.getResult().getValue() ) )
         {
            sumOfResults.setResult(result.getResult());
         }
         
      }
      
      TaskResult<BusinessProcessValidationResult> taskResult = new TaskResult<BusinessProcessValidationResult>();
      taskResult.setResultObject(sumOfResults);
      return taskResult;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException
   {
      // Passes when a definition or a name is set; only when both are null must the definition id
      // be non-null.
      if (_processDefinition == null && _processName == null)
      {
         super.assertParameterNotNull("Either the ProcessDefinition, ProcessName or the ProcessDefinitionId must be set.", _processDefinitionId);
      }
   }

   public void setProcessDefinition(ProcessDefinition processDefinition)
   {
      this._processDefinition = processDefinition;
   }

   /**
    * Has effect only while no ProcessDefinition is set, since executeTask looks up the id only in
    * that case.
    */
   public void setProcessDefinitionId(ProcessDefinitionId processDefinitionId)
   {
      this._processDefinitionId = processDefinitionId;
   }

}
