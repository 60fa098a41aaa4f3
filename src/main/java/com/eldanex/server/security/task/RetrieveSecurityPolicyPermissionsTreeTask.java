/*
 * Loads the stored permissions tree for one security policy and returns its root node as the task
 * result. The constructor takes the policy id, and validateRequestAndParameters rejects a null id
 * with assertParameterNotNull. executeTask passes that id and the request's storage context to the
 * PermissionsStorageManager singleton and wraps the node it returns in a TaskResult.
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

public class RetrieveSecurityPolicyPermissionsTreeTask extends TeamsTask<SecurityPolicyPermissionsTreeNode> {


	private static final Log          log            = LogFactory.getLog(RetrieveSecurityPolicyPermissionsTreeTask.class);


	TeamsNumberIdentifier          securityPolicyId;
	TeamsNumberIdentifier          userGroupId;


	public RetrieveSecurityPolicyPermissionsTreeTask(TeamsNumberIdentifier securityPolicyId) {
		super();
		this.securityPolicyId = securityPolicyId;	
	}


	@Override
	protected TaskResult<SecurityPolicyPermissionsTreeNode> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveSecurityPolicyPermissionsTreeTask");

		SecurityPolicyPermissionsTreeNode rootNode= null;


		// The read runs against the calling request's storage context, so it sees the same storage
		// state as the rest of that request.
		rootNode =PermissionsStorageManager.getInstance().getSecurityPolicyPermissionTreeNode(this.securityPolicyId , request.getStorageContext());

		TaskResult<SecurityPolicyPermissionsTreeNode> taskResult = new TaskResult<SecurityPolicyPermissionsTreeNode>();

		// Whatever storage returns, including null, becomes the result object unchanged; no result
		// code is set here.
		taskResult.setResultObject(rootNode);

		log.debug("<<<RetrieveSecurityPolicyPermissionsTreeTask");

		return taskResult;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// The label "Security Policy Id" names the parameter in the error raised when the id is
		// null.
		this.assertParameterNotNull("Security Policy Id", securityPolicyId);

	}

}
