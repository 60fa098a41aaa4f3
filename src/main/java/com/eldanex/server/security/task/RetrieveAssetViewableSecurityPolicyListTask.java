package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task returns a list of security policies that are available to the user.
 * If the user is an administrator, then all security policies are returned.
 */
public class RetrieveAssetViewableSecurityPolicyListTask extends
        SecurityTask
{

	private final static Log log = LogFactory
	        .getLog(RetrieveAssetViewableSecurityPolicyListTask.class);

	/**
	 * Constructor
	 */
	public RetrieveAssetViewableSecurityPolicyListTask()
	{

		super();

	}

	/**
	 * This method returns a list of security policies that are available to the
	 * currently logged in user. If the current user is the system
	 * administrator, then all security policies are returned.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
		log.debug(">>>RetrieveAssetViewableSecurityPolicyListTask");

		List<SecurityPolicy> policyList = null;

		if (session.isSystemAdministrator())
		{
			log.debug("User is Administrator. Return all Security Policies.");
			SecurityPolicy policies[] = SecurityPolicyStorageManager
			        .getInstance().retrieveAllSecurityPolicies(request.getStorageContext(), session);
			// A null array is passed on as null rather than as an empty list.
			if (policies == null)
			{
				policyList = null;
			}
			else
			{
				// Arrays.asList gives a fixed-size view backed by the array; callers cannot add to
				// or remove from it.
				policyList = Arrays.asList(policies);
			}
		}
		else
		{
			log
			        .debug("User is Not Administrator. Return only those Security Policies which have asset view permission.");
			policyList = SecurityPolicyStorageManager
			        .getInstance()
			        .retrieveAssetViewableSecurityPolicyList(request.getStorageContext(), session);
		}

		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(policyList);

		log.debug("<<<RetrieveMemberEditableSecurityPoliciesTask");
		return taskResult;
	}
}
