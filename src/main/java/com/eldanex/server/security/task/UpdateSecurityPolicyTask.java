/*
 * Updates a single security policy and then adds any administrators it carries. The name is
 * required, and the name and description are length-checked. The caller must have edit access and
 * an edit lock on the policy, and these checks run regardless of any suppression flag on the
 * request. The policy is stored first, then the administrators are added by user-id string with an
 * "AddAdministrator" audit entry. Finally a "ModifyPolicy" audit entry is written.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.SecurityPolicyLogMessage;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateSecurityPolicyTask extends SecurityTask {
	
	private static final Log log = LogFactory.getLog(UpdateSecurityPolicyTask.class);
	/**
	 * Supplies the id for the access and lock checks, the fields that are stored, and the
	 * administrator array.
	 */
	private SecurityPolicy policy;

	public  UpdateSecurityPolicyTask(SecurityPolicy policy) {
		this.policy = policy;
	}
	
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>UpdateSecurityPolicyTask");
		assertParameterNotNull("SecurityPolicy",policy);

		assertParameterNotNull("SecurityPolicy.name",policy.getName());
        // Name and description are each limited by assertParameterLength with 249.
        assertParameterLength("SecurityPolicy.name",policy.getName(),249);

        assertParameterLength("SecurityPolicy.description", policy.getDescription(), 249);

		// Access is checked before the lock, and both come before any write, so a failed check
		// leaves storage unchanged.
		assertUserHasSecurityPolicyEditAccess(policy.getId(), request.getStorageContext(), session, "Asserting user has security policy edit access.");		
   	    assertSecurityPolicyIsLocked(policy.getId(),request.getStorageContext(),session,"User must have an edit lock on the security policy.");
		
		//update it.
		SecurityPolicyStorageManager.getInstance().updateSecurityPolicy(policy, request.getStorageContext(), session);

		//handle admin updates
		TeamsUser[] userArray = policy.getAdministrators();
		List users = null;
		// A null array and an empty array both skip the administrator step entirely.
		if(userArray!=null)
        {
        	users= Arrays.asList(userArray);
        }
		if(users!=null && users.size()>0)
		{
    		List userIds = new ArrayList();
    		for(int i=0;i<users.size();i++)
    		{
    			TeamsUser user = (TeamsUser) users.get(i);
    			// Each administrator is reduced to its user-id string. For example, two users give
    			// a two-string list passed to one storage call.
    			userIds.add(user.getUserId().asString());
    		}
    		SecurityPolicyStorageManager.getInstance().addSecurityPolicyAdministrators(policy.getId(), userIds, request.getStorageContext(), session);
    		//add audit trail
    		SecurityPolicyLogMessage msg2 = new SecurityPolicyLogMessage("AddAdministrator",users,policy.getId());
    		ServerLog.log(msg2,request.getStorageContext(),session);
		}

		TaskResult<?> taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

		//audit trail
		SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("ModifyPolicy",policy);
		ServerLog.log(msg,request.getStorageContext(),session);

		log.debug("<<<UpdateSecurityPolicyTask");
		return taskResult;
	}
	
}
