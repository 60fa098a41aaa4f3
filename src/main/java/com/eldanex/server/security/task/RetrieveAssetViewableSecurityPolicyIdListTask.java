package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task returns the ids of the security policies that are available to the
 * current user. If the user is an administrator, then all security policies are
 * returned.
 */
public class RetrieveAssetViewableSecurityPolicyIdListTask extends
        SecurityTask
{

	private final static Log log = LogFactory
	        .getLog(RetrieveAssetViewableSecurityPolicyIdListTask.class);

	/**
	 * Constructor
	 */
	public RetrieveAssetViewableSecurityPolicyIdListTask()
	{

		super();

	}

	/**
	 * This method returns the ids of all security policies which are viewable
	 * for the current user. If the current user is the system
	 * administrator then all security policies are returned.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
		log.debug(">>>RetrieveAssetViewableSecurityPolicyIdListTask");

		List<TeamsNumberIdentifier> policyIdList = null;

		// Administrator status comes from the calling session, so the result always reflects the
		// current user.
		if (session.isSystemAdministrator())
		{
			log.debug("User is Administrator. Return all Security Policy ids.");
			SecurityPolicy policies[] = SecurityPolicyStorageManager
			        .getInstance().retrieveAllSecurityPolicies(request.getStorageContext(), session);
			// When there are no policies, policyIdList stays null rather than becoming an empty
			// list, so callers must handle null. For example, 3 policies give a list of their 3
			// ids in array order.
			if (policies != null && policies.length != 0)
			{
				policyIdList = new ArrayList<TeamsNumberIdentifier>();
				for (int i = 0; i < policies.length; i++)
				{
					policyIdList.add(policies[i].getId());
				}
			}
		}
		else
		{
			log
			        .debug("User is Not Administrator. Return only those Security Policy ids which have asset view permission.");
			// The non-administrator list comes straight from storage and may differ in order or
			// emptiness handling from the administrator branch.
			policyIdList = SecurityPolicyStorageManager.getInstance()
			        .retrieveAssetViewableSecurityPolicyIdList(request.getStorageContext(), session);
		}

		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(policyIdList);

		log.debug("<<<RetrieveAssetViewableSecurityPolicyIdListTask");
		return taskResult;
	}
}
