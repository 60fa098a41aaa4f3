/*
 * Answers whether the calling session may edit membership of at least some asset, with no
 * particular asset named. It asks SecurityPolicyStorageManager using only the storage context and
 * session. The boolean is returned as a Boolean result object with result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CanEditSomeAssetMembershipTask extends SecurityTask
{
	
	private static final  Log log = LogFactory.getLog(CanEditSomeAssetMembershipTask.class);

	
	public CanEditSomeAssetMembershipTask() {
    }
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	    throws BaseTeamsException
	{
	    log.debug(">>>CanEditSomeAssetMembershipTask");

        // No constructor state is involved, so every run depends only on the request's storage
        // context and the session.
        boolean can = SecurityPolicyStorageManager.getInstance().canEditSomeAssetMembership(request.getStorageContext(), session);

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(new Boolean(can));

	    log.debug("<<<CanEditSomeAssetMembershipTask");
        return taskResult;
	}

}
