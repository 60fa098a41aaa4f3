/*
 * Looks up security policies matching a single name through the security policy storage manager
 * and returns the array as the task result's object, with result code 0. The name is fixed by the
 * constructor and checked only when the task runs, so building the task with a null name succeeds
 * and the failure appears at execution.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RetrieveSecurityPoliciesByNameTask
 * @see SecurityPolicy, SecurityPolicyStorageManager
 */
public class RetrieveSecurityPoliciesByNameTask extends SecurityTask
{

    private static final Log log = LogFactory.getLog(RetrieveSecurityPoliciesByNameTask.class);

    /** the name */
    String name;

    /**
     * Constructor.
     * @param name the name
     */
    public RetrieveSecurityPoliciesByNameTask(String name)
    {
        this.name = name;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPoliciesByNameTask.");
        // Only null is rejected here; an empty or blank name passes this check and goes to the
        // storage lookup as given.
        assertParameterNotNull("Name", name);

        SecurityPolicy[] results = SecurityPolicyStorageManager.getInstance()
                .retrieveSecurityPolicies(name, request.getStorageContext(), teamsSecuritySession);

        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveSecurityPoliciesByNameTask.");

        return taskResult;
    }



}
