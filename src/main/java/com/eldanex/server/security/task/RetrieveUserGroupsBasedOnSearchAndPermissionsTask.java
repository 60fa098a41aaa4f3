/*
 * Returns the user groups of one security policy that match a search string and a permission
 * filter, read through SecurityStorageManager in the request's storage context. The policy id is
 * asserted non-null at the start of executeTask, since this class has no separate validation
 * override, while the search string and boolean pass through unchecked. The resulting list becomes
 * the result object with code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupsBasedOnSearchAndPermissionsTask
		extends
			SecurityTask {
	private static final Log log = LogFactory
			.getLog(RetrieveUserGroupsBasedOnSearchAndPermissionsTask.class);

	TeamsNumberIdentifier securityPolicyId = null;
	String userGroupSearchString;
	boolean showUserGroupsWithPermissions;
	/**
	 * Stored by the constructor, but executeTask's parameter of the same name shadows it, so the
	 * session used there is the one passed at execution.
	 */
	SecuritySession session = null;

	/**
	 * Constructor initializing Security Policy Id
	 * 
	 * @param securityPolicyId
	 */
	public RetrieveUserGroupsBasedOnSearchAndPermissionsTask(
			TeamsNumberIdentifier securityPolicyId,
			String userGroupSearchString, boolean showUserGroupsWithPermissions,
			SecuritySession session) {
		this.session = session;
		this.securityPolicyId = securityPolicyId;
		this.userGroupSearchString = userGroupSearchString;
		this.showUserGroupsWithPermissions = showUserGroupsWithPermissions;
	}

	/**
	 * Retrieves the user groups of the security policy that match the search
	 * string and the permission filter
	 * 
	 * @return result holding the matching user groups
	 */
	@Override
	protected TaskResult executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		log.debug("ExecuteTask.");

		assertParameterNotNull("SecurityPolicyId", securityPolicyId);

		List<UserGroup> userGroupsBasedOnSearchAndPermissions = SecurityStorageManager
				.getInstance()
				.retrieveUserGroupsBasedOnSearchAndPermissions(securityPolicyId,
						userGroupSearchString, showUserGroupsWithPermissions,
						taskRequest.getStorageContext());

		TaskResult taskResult = new TaskResult<>();

		// The list is set on TaskResult directly, while the result code goes on its result
		// details.
		taskResult.setResultObject(userGroupsBasedOnSearchAndPermissions);
		taskResult.getResultDetails().setResultCode(0);
		return taskResult;
	}
}
