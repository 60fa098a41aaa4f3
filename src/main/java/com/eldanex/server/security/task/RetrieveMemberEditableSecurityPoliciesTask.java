/*
 * Returns the security policies that the current user may edit as a member, optionally limited to
 * a set of policy ids given to the constructor. Two choices pick one of four storage calls:
 * whether ids were supplied, and whether the session reports a system administrator. An
 * administrator gets the requested policies, or all policies when none were requested; other users
 * get the member-editable policies, limited to the requested ids when given. The resulting array
 * goes into the result details with result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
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
 * This task returns the security policies that are member editable for the
 * current user. If the user is an administrator, then all security policies are
 * returned.
 */
public class RetrieveMemberEditableSecurityPoliciesTask extends
        SecurityTask
{

	private final static Log log = LogFactory
	        .getLog(RetrieveMemberEditableSecurityPoliciesTask.class);

	/**
	 * Set only by the second constructor; the no-argument constructor leaves it null, which
	 * selects the unrestricted branch.
	 */
	private TeamsNumberIdentifier[] _policyIds;

	/**
	 * Constructor
	 */
	public RetrieveMemberEditableSecurityPoliciesTask()
	{

		super();

	}

	/**
	 * Constructor
	 */
	public RetrieveMemberEditableSecurityPoliciesTask(
	        TeamsNumberIdentifier[] policyIds)
	{
		// The superclass no-argument constructor still runs here implicitly, so both constructors
		// start the same way.
		_policyIds = policyIds;
	}

	/**
	 * This method returns the security policies which are member editable for
	 * the currently logged in user. If the current user is the system
	 * administrator, then all security policies are returned.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
		log.debug(">>>RetrieveMemberEditableSecurityPoliciesTask");

		SecurityPolicy[] policies = null;

		// A null array and an empty array are treated alike; for example, passing new
		// TeamsNumberIdentifier[0] behaves like the no-argument constructor.
		if (_policyIds != null && _policyIds.length > 0)
		{
			// The id list is built only when debug logging is on; ids 3 and 7 give the message
			// "Policy ids were supplied [3,7].".
			if (log.isDebugEnabled())
			{
				StringBuffer buff = new StringBuffer(
				        "Policy ids were supplied [");
				for (int i = 0; i < _policyIds.length; i++)
				{
					if (i > 0)
					{
						buff.append(",");
					}
					buff.append(_policyIds[i].getTeamsNumberId().longValue());
				}
				buff.append("].");
				log.debug(buff.toString());
			}

			// The administrator check comes from the session of the current caller, not from a
			// stored user record.
			if (session.isSystemAdministrator())
			{
				log.debug("User is Administrator. Return all requested Security Policies.");
				// Arrays.asList gives a fixed-size list view over the same array; it is passed as
				// a raw List.
				List securityPolicyIdList = Arrays.asList(_policyIds);
				policies = SecurityPolicyStorageManager.getInstance()
				        .retrieveSecurityPolicies(securityPolicyIdList, request.getStorageContext(), session);
			}
			else
			{
				log
				        .debug("User is Not Administrator. Return only those requested Security Policies which are member editable.");
				policies = SecurityPolicyStorageManager
				        .getInstance()
				        .retrieveMemberEditableSecurityPoliciesForIds(
				                _policyIds, request.getStorageContext(), session);
			}
		}
		else
		{
			if (session.isSystemAdministrator())
			{
				log.debug("User is Administrator. Return all Security Policies.");
				policies = SecurityPolicyStorageManager.getInstance()
				        .retrieveAllSecurityPolicies(request.getStorageContext(), session);
			}
			else
			{
				log
				        .debug("User is Not Administrator. Return only those Security Policies which are member editable.");
				policies = SecurityPolicyStorageManager.getInstance()
				        .retrieveMemberEditableSecurityPolicies(request.getStorageContext(), session);
			}
		}

		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(policies);

		log.debug("<<<RetrieveMemberEditableSecurityPoliciesTask");
		return taskResult;
	}
}
