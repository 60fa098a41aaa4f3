/*
 * Fetches security policies for a caller-supplied list of policy ids from the security policy
 * storage manager and puts the resulting array into the task result details with code 0. The list
 * is stored as given and validated only when the task executes, where it must be non-empty and its
 * elements are checked as TeamsNumberIdentifier values before the storage call.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSecurityPoliciesTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPoliciesTask.class);

    /**
     * Raw list whose elements must be TeamsNumberIdentifier; executeTask checks this before any
     * storage access.
     */
    private List policyIds;

    public RetrieveSecurityPoliciesTask(List policyIds)
    {
        this.policyIds = policyIds;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveAllSecurityPoliciesTask");
        assertListNotEmpty("Policy Id list", policyIds);
        assertListContainsTeamsNumberIdentifier(policyIds, "Policy Id list");

        SecurityPolicy[] policies = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(policyIds,request.getStorageContext(),teamsSecuritySession );

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(policies);
        log.debug("<<<RetrieveAllSecurityPoliciesTask");
        return taskResult;
    }
}
