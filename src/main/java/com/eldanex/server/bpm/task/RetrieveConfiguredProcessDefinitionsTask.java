package com.eldanex.server.bpm.task;

import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.process.rules.BusinessProcessFilterResultType;
import com.eldanex.server.bpm.process.rules.BusinessProcessRule;
import com.eldanex.server.bpm.process.rules.BusinessProcessRuleManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task returns process definitions, either all of them (if SHOW_UNCONFIGURED_PROCESS is 'Y') or only the configured ones
 * the current user has access to.
 * 
 * If default processes are not to be retrieved, the processes listed in AUTORUN_PROCESSES are removed from the result.
 */
public class RetrieveConfiguredProcessDefinitionsTask extends TeamsTask<List<ProcessDefinition>> 
{

	private static final Log log = LogFactory.getLog(RetrieveConfiguredProcessDefinitionsTask.class);
	
	private boolean isLoadDefinition = true;
	private boolean retrieveDefaultProcesses = true;
	
	/**
	 * This task returns process definitions, optionally excluding the ones listed in AUTORUN_PROCESSES.
	 * 
	 * @param loadProcessDefinition set this to true if want load process definitions, else false.
	 * @param retrieveDefaultProcesses set this to false to remove the processes listed in AUTORUN_PROCESSES, else true.
	 */
	public RetrieveConfiguredProcessDefinitionsTask(boolean loadProcessDefinition, boolean retrieveDefaultProcesses)
	{
		this.isLoadDefinition = loadProcessDefinition;
		this.retrieveDefaultProcesses = retrieveDefaultProcesses;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
	}

	@Override
	protected TaskResult<List<ProcessDefinition>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		 log.trace(">>retrieveConfiguredProcessDefinitions()");
		 List<ProcessDefinition> processDefinitions = null;
		 TaskResult<List<ProcessDefinition>> taskResult = new TaskResult<List<ProcessDefinition>>();

		 // if 'SHOW_UNCONFIGURED_PROCESS' is 'Y' then return all process definitions else configured process definitions
		 String showUnconfiguredProcesses = SystemSettingTaskHelper.getSystemSetting("BPM", 
																					 "SERVER", 
																					 "SHOW_UNCONFIGURED_PROCESS", 
																					 "N");
		 // Any case of "Y" counts as true; every other value, including the default "N", means
		 // configured definitions only.
		 boolean retrieveAllDefinitions = showUnconfiguredProcesses.equalsIgnoreCase("Y");
		 
		 boolean retrieveJobDefinition = isLoadDefinition;
		 
		 
		 // get the all process definitions
		 if(retrieveJobDefinition || retrieveAllDefinitions)
		 {
			 // The full list is fetched only when one of the two flags needs it; otherwise
			 // processDefinitions stays null.
			 RetrieveAllProcessDefinitionsTask task = new RetrieveAllProcessDefinitionsTask();
			 processDefinitions = task.executeTask(request, session).getResultObject();
		 }
		 // if both true, return all job definitions
		 if(retrieveJobDefinition && retrieveAllDefinitions)
		 {
			 taskResult.setResultObject(processDefinitions); 
		 }
		 else
		 {
			 // Covers the three cases where at least one flag is false. The else-if chain below is
			 // exhaustive, so the result is always set.
			 List<ProcessDefinition> configuredProcessDefinitions = buildDefinitionsLocally(request,session);
			 if(!retrieveJobDefinition && !retrieveAllDefinitions)
			 {
				 // if both the parameters are false, simply return configured process definitions
				 taskResult.setResultObject(configuredProcessDefinitions);
			 }
			 else if(retrieveJobDefinition && !retrieveAllDefinitions)
			 {
				 // remove which are not configured
				 processDefinitions.retainAll(configuredProcessDefinitions);
				 
				 taskResult.setResultObject(processDefinitions);
			 }
			 else if(!retrieveJobDefinition && retrieveAllDefinitions)
			 {
				 // just make process definition id and warnings as null, then returns
				 for (ProcessDefinition processDefinition : processDefinitions) 
				 {
					 // Clears the id and warnings so the full list has the same shape as the
					 // locally built, name-only definitions.
					 processDefinition.setProcessDefinitionId(null);
					 processDefinition.setWarnings(null);
				}
				 
				 taskResult.setResultObject(processDefinitions);
			 }
		 }
				
		 // If 'retrieveDefaultProcesses' is false
		 if(retrieveDefaultProcesses == false)
		 {
			 // Get auto run processes from preferences
			 String autorunProcesses = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER" , "AUTORUN_PROCESSES" , "");
			 // An empty setting splits into one empty string, so the array is never null or empty
			 // and the length check always passes. Names are compared exactly, so spaces after
			 // commas stop a match.
			 String[] filterProcesses = autorunProcesses.split(",");
			 if(filterProcesses != null && filterProcesses.length > 0)
			 {
				 List<ProcessDefinition> definitions = taskResult.getResultObject();
				 List<ProcessDefinition> filterDefinitions = new ArrayList<ProcessDefinition>();
				 if(definitions != null && !definitions.isEmpty())
				 {
					 // now find the process definition which are present in autorun processes from the definitions list
					 for (String filterProcess : filterProcesses) 
					 {
						 for (ProcessDefinition definition : definitions) 
						 {
							 // Only the first definition with a matching name is collected. The
							 // later removeAll works by equality, so it can still remove other
							 // equal entries.
							 if(definition.getName().equals(filterProcess))
							 {
								 filterDefinitions.add(definition);
								 // once we found break from this loop and go to the outer loop to find the next process definition
								 break;
							 }
						}
					}
					 // now remove definitions from actual list which are not supposed to there
					 definitions.removeAll(filterDefinitions);  
				 }
			 }
		 }
		 // The result code is always 0 on a normal return; failures surface only as exceptions.
		 taskResult.getResultDetails().setResultCode(0);
		 log.trace("<<retrieveConfiguredProcessDefinitions()");
		 return taskResult;
	}

	/**
	 * This is the local implementation of making process definitions (instead of retrieving from backend) list by iterating through configured processes and then checking the access.
	 * If there is any process have access to current user, then adds it to the list.
	 * 
	 * @param request special request handler specifically created for this request
	 * @param session session associated for the current user
	 * @return the list of configured process definitions
	 */		
	private List<ProcessDefinition> buildDefinitionsLocally(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
	    Map<String, List<BusinessProcessRule>> filters = BusinessProcessRuleManager.getAllFilters();
		Set<String> defaultProcessList = new HashSet<String>();
		Set<String> configuredProcessList = filters.keySet();
		for (String processName : configuredProcessList) 
		{
			// A process counts as accessible when any one of its rules grants access. The check
			// runs with a null process instance context, so rules are judged without a specific
			// instance.
			List<BusinessProcessRule> rules = filters.get(processName);
			for (BusinessProcessRule rule : rules) 
			{
				// If user has access to current process then add it to the list
				if(rule.filterProcessInstanceContext(null, request, session).getResult().equals(BusinessProcessFilterResultType.ACCESSABLE))
				{
					defaultProcessList.add(processName);
					break;
				}
			}
		}
		
		// Built from a HashSet, so the order of the returned definitions is not defined.
		List<ProcessDefinition> definitions = new ArrayList<ProcessDefinition>();
		// make list of process definitions excluding ids
		if(defaultProcessList != null && !defaultProcessList.isEmpty())
		{
			for (String name : defaultProcessList) 
			{
				ProcessDefinition definition = new ProcessDefinition();
				definition.setName(name);
				definition.setProcessDefinitionId(null);
				definition.setWarnings(null);
				definitions.add(definition);
			}
		}
		
		return definitions;
	}
}
