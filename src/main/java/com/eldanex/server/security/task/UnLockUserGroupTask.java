package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unlock a given UserGroup.
 */
public class UnLockUserGroupTask extends SecurityTask
{
	private static final Log log = LogFactory.getLog(UnLockUserGroupTask.class);
	/** The UserGroup id to unlock. */
	private TeamsNumberIdentifier _groupId;
	Boolean failSilently;
	/**
	 * Constructor
	 * @param groupId The UserGroup id
	 */
	public UnLockUserGroupTask(TeamsNumberIdentifier groupId,Boolean failSilently)
	{
		_groupId = groupId;
		this.failSilently = failSilently;
	}
	/** 
	 * Override the executeTask method to provide custom functionality for this Task. 
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		log.debug("ExecuteTask.");
		//Validate - check for parameter and/or other errors.
		assertParameterNotNull("GroupId",_groupId);
		//Execute Task
		boolean fail_silently = false;
		// Null means false, so the unlock fails normally unless true is given explicitly.
		if ((failSilently != null))
		{
			// Unboxing is safe here because null has been ruled out above.
			fail_silently = failSilently;	
		}		 
		
		// No lock ownership or edit access check is done here before the unlock call.
		SecurityStorageManager.getInstance().unLockUserGroup(_groupId,fail_silently,
								request.getStorageContext(),
								session);
		
		//Build and return taskResult. 
		TaskResult taskResult = new TaskResult();
		// No result object is set; the result only carries success code 0.
		taskResult.getResultDetails().setResultCode(0);		
		return taskResult;
	}
}
