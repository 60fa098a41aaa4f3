/*
 * Returns user groups that the permissions storage manager reports for one user group, one
 * security policy and one permission name. The constructor stores the three values, executeTask
 * checks that none is null, then hands them with the request's storage context and session to
 * retrieveChildUserGroupsWithPermissionDifferences. The returned array goes into the result
 * details with result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveChildUserGroupsWithPermissionDifferencesTask extends SecurityTask
{

	private final static Log log = LogFactory.getLog(RetrieveChildUserGroupsWithPermissionDifferencesTask.class);

	/**
	 * These three fields are package-private and are set only by the constructor; executeTask
	 * reads them without copying.
	 */
	TeamsNumberIdentifier securityPolicyId;
	TeamsNumberIdentifier userGroupId;
	String permissionName;

	/**
	 * Constructor
	 */
	public RetrieveChildUserGroupsWithPermissionDifferencesTask(TeamsNumberIdentifier securityPolicyId, TeamsNumberIdentifier userGroupId, String permissionName)
	{
		super();
		this.securityPolicyId = securityPolicyId;
		this.userGroupId = userGroupId;
		this.permissionName = permissionName;
	}

	/**
	 * This method returns the child user groups that do not have the same
	 * permission as the parameter user group.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		log.debug(">>>RetrieveChildUserGroupsWithPermissionDifferencesTask");

		// All three checks run before the storage call, so any null value fails the task before
		// the permissions storage manager is reached.
		assertParameterNotNull("Security Policy Id", securityPolicyId);
		assertParameterNotNull("User Group Id", userGroupId);
		assertParameterNotNull("Permission Name", permissionName);

		// The comparison itself happens inside the storage manager; this task only forwards the
		// values and returns whatever array comes back.
		UserGroup[] userGroups = PermissionsStorageManager.getInstance().retrieveChildUserGroupsWithPermissionDifferences(this.securityPolicyId, this.userGroupId, this.permissionName, request.getStorageContext(), session);

		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(userGroups);

		log.debug("<<<RetrieveChildUserGroupsWithPermissionDifferencesTask");
		return taskResult;

	}
}
