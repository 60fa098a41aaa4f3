package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unlock an existing security policy.
 */
public class UnLockSecurityPolicyTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(UnLockSecurityPolicyTask.class);
	/** The SecurityPolicy id to unlock. */
	private TeamsNumberIdentifier _securityPolicyId;
	/**
	 * It is passed to storage unchanged and may be null, unlike the user group task, which turns
	 * null into false.
	 */
	private Boolean _failSilently;
	/**
	 * Constructor
	 * @param secutityPolicyId The security policy id to unlock.
	 */
	public UnLockSecurityPolicyTask(TeamsNumberIdentifier secutityPolicyId,Boolean failSilently)
	{
		_securityPolicyId = secutityPolicyId;
		_failSilently = failSilently;
	}
	/** 
	 * Override the executeTask method to provide custom functionality for this Task. 
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>ExecuteTask.");
		//Validate - check for parameter and/or other errors.
		assertParameterNotNull("SecurityPolicyId",_securityPolicyId);
		//Execute Task
		SecurityPolicyStorageManager.getInstance().unLockSecurityPolicy(_securityPolicyId,
																		_failSilently,
								request.getStorageContext(),
								session);
		
		//Build and return taskResult. 
		TaskResult taskResult = new TaskResult();
		// No result object is set; the result only carries success code 0.
		taskResult.getResultDetails().setResultCode(0);		
		log.debug("<<<ExecuteTask.");
		return taskResult;
	}
}
