/*
 * Filters a list of process definitions for one process context by business process rules. For
 * each definition the task runs a BusinessProcessRuleValidationTask with the same request and
 * session. It drops the definition when the outcome is NO_ACCESS; otherwise it stores the
 * outcome's messages on the definition as warnings and keeps it. The kept definitions, in input
 * order, form the task result.
 */
package com.eldanex.server.bpm.task;

import java.util.ArrayList;
import java.util.List;

import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.process.rules.BusinessProcessFilterResultType;
import com.eldanex.server.bpm.process.rules.BusinessProcessValidationResult;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * Keeps the process definitions whose rules allow the context: each definition is checked with
 * BusinessProcessRuleValidationTask; definitions with NO_ACCESS are dropped, the others carry the
 * rules' messages as warnings.
 */
public class BusinessProcessRuleFilterTask extends TeamsTask<List<ProcessDefinition>>
{
	private ProcessInstanceContext _context;
	private List<ProcessDefinition> _processDefinitions;

	public BusinessProcessRuleFilterTask(ProcessInstanceContext context, List<ProcessDefinition> processDefinitions)
	{
		_context = context;
		_processDefinitions = processDefinitions;
	}

	@Override
	protected TaskResult<List<ProcessDefinition>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		List<ProcessDefinition> allowed = new ArrayList<ProcessDefinition>();
		// A null definition list yields an empty result rather than an error.
		if (_processDefinitions != null)
		{
			for (ProcessDefinition definition : _processDefinitions)
			{
				BusinessProcessRuleValidationTask validation = new BusinessProcessRuleValidationTask(definition, _context);
				BusinessProcessValidationResult result = validation.execute(request, session).getResultObject();
				// A null outcome counts as allowed; e.g. with definitions A, B and C where only
				// B's outcome is NO_ACCESS, the result is [A, C].
				if (result != null && BusinessProcessFilterResultType.NO_ACCESS.equals(result.getResult()))
				{
					continue;
				}
				// The passed-in definition objects are changed in place; a null outcome sets their
				// warnings to null, clearing any earlier ones.
				definition.setWarnings(result == null ? null : result.getMessages());
				allowed.add(definition);
			}
		}
		TaskResult<List<ProcessDefinition>> taskResult = new TaskResult<List<ProcessDefinition>>();
		taskResult.setResultObject(allowed);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}
}
