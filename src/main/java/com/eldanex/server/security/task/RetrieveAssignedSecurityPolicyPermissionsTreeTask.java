/*
 * Loads the permissions tree for one security policy from PermissionsStorageManager and returns
 * its root node as the result object. The constructor's boolean is passed straight to the storage
 * call together with the policy id and the request's storage context, and decides which tree the
 * storage layer builds. Validation asserts only the policy id.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicyPermissionsTreeNode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssignedSecurityPolicyPermissionsTreeTask
		extends
			TeamsTask<SecurityPolicyPermissionsTreeNode> {

	private static final Log log = LogFactory
			.getLog(RetrieveAssignedSecurityPolicyPermissionsTreeTask.class);
	/**
	 * Package-private; the constructor does not set this field and executeTask does not read it,
	 * so it stays null unless something else in the package assigns it.
	 */
	TeamsNumberIdentifier securityPolicyId;
	TeamsNumberIdentifier userGroupId;
	boolean showSecurityPoliciesWithPermissions;

	public RetrieveAssignedSecurityPolicyPermissionsTreeTask(
			TeamsNumberIdentifier securityPolicyId,
			boolean showSecurityPoliciesWithPermissions) {
		this.securityPolicyId = securityPolicyId;
		this.showSecurityPoliciesWithPermissions = showSecurityPoliciesWithPermissions;
	}

	@Override
	protected TaskResult<SecurityPolicyPermissionsTreeNode> executeTask(
			TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>RetrieveAssignedSecurityPolicyPermissionsTreeTask");

		// The storage call's return value is wrapped as is, so a null root reaches the caller as a
		// null result object.
		SecurityPolicyPermissionsTreeNode rootNode = null;

		rootNode = PermissionsStorageManager.getInstance()
				.getSecurityPolicyPermissionTreeNodeBasedonPermAssigned(
						securityPolicyId,
						showSecurityPoliciesWithPermissions,
						taskRequest.getStorageContext());

		TaskResult<SecurityPolicyPermissionsTreeNode> taskResult = new TaskResult<SecurityPolicyPermissionsTreeNode>();
		taskResult.setResultObject(rootNode);

		log.debug("<<<RetrieveAssignedSecurityPolicyPermissionsTreeTask");

		return taskResult;

	}

	/**
	 * Only the policy id is asserted; the boolean is a primitive and cannot be null.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("Security Policy Id", securityPolicyId);
	}
}
