package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.process.rules.BusinessProcessFilterResultType;
import com.eldanex.server.bpm.process.rules.BusinessProcessValidationResult;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * Task to retrieve a process definition by name
 */
public class RetrieveProcessDefinitionByNameTask extends TeamsTask<ProcessDefinition>
{
    /* The name of the process definition to retrieve */
    private String _name;

    /* The context under which the process should be retrieved */
    private ProcessInstanceContext _context;

    /**
     * Constructor.
     *
     * @param name The name of the process to retrieve
     * @param context The context under which the process should be retrieved
     */
    public RetrieveProcessDefinitionByNameTask(String name, ProcessInstanceContext context)
    {
        _name = name;
        _context = context;
    }

    /**
     * Retrieves the process definition by name and checks it against the process rules.
     * 
     * @param request The task request initiated on behalf of the session user.
     * @param session The {@link SecuritySession} to use to complete this task on behalf of.
     * @return The TaskResult holding the process definition with any rule warnings set
     * @throws BaseTeamsException iff any error occurs
     */
    @Override
    protected TaskResult<ProcessDefinition> executeTask(TaskRequest request,
                                                        SecuritySession session)
        throws BaseTeamsException
    {
        BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
        // The definition is looked up before any rule check, so an unknown name fails here rather
        // than in validation.
        ProcessDefinition processDefinition = bpmService.retrieveProcessesDefinitionByName(_name);

        // Run the processes through the filter to see if it can be executed or not
        BusinessProcessRuleValidationTask filter = new BusinessProcessRuleValidationTask(processDefinition, _context);
        // Rules are checked against the retrieved definition object, not the name.
        BusinessProcessValidationResult result = filter.execute(request, session).getResultObject();

        // Should this process be run or not?
        if(BusinessProcessFilterResultType.NO_ACCESS.equals(result.getResult()))
        {
            // Unlike InstantiateProcessTask, lack of access here is thrown rather than returned in
            // the result.
            throw new BaseTeamsException("NO_ACCESS_TO_PROCESS", "Access not allowed to the process with the supplied context.");
        }
        else
        {
            // set the warning
            processDefinition.setWarnings(result.getMessages());
        }

        TaskResult<ProcessDefinition> taskResult = new TaskResult<ProcessDefinition>();
        taskResult.getResultDetails().setResultObject(processDefinition);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

    /**
     * No params to validate
     * 
     * @param request The task request initiated on behalf of the session user.
     * @param session The {@link SecuritySession} to use to complete this task on behalf of.
     * @throws BaseTeamsException iff any params fail validation
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
        throws BaseTeamsException
    {

    }
}
