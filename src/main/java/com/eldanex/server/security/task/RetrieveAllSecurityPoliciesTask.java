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
 * This task is responsible for returning all of the security policies
 * configured within the system.
 */
public class RetrieveAllSecurityPoliciesTask extends SecurityTask 
{
	
	private final static Log log = LogFactory.getLog(RetrieveAllSecurityPoliciesTask.class);
	
    /**
     * Constructor
     */
    public RetrieveAllSecurityPoliciesTask()
    {
        super();
    }

    /**
     * This method returns all of the security policies configured within the
     * system.
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.debug(">>>RetrieveAllSecurityPoliciesTask");
    	
        // Returns every policy with no filtering by the caller's permissions; the session is only
        // passed through to storage.
        SecurityPolicy[] policies = SecurityPolicyStorageManager.getInstance().retrieveAllSecurityPolicies(request.getStorageContext(), session);
        
        TaskResult taskResult = new TaskResult();
        // A result code of 0 is set the same way by every task here, and the policy array is
        // returned as is, even when null.
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(policies);
        
        log.debug("<<<RetrieveAllSecurityPoliciesTask");
        return taskResult;
    }
}
