/*
 * Answers whether the calling session may edit the membership of one asset. It delegates to
 * SecurityPolicyStorageManager and reports the answer as a Boolean result object with result code
 * 0. No assertions run on the asset id before the storage call.
 */
package com.eldanex.server.security.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CanEditAssetMembershipTask extends SecurityTask
{
	
	private static final  Log log = LogFactory.getLog(CanEditAssetMembershipTask.class);

	private AssetIdentifier assetId;
	
	
	public CanEditAssetMembershipTask(AssetIdentifier assetId) {
        this.assetId = assetId;
    }
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	    throws BaseTeamsException
	{
	    log.debug(">>>CanEditAssetMembershipTask");

        // The asset id is passed exactly as given to the constructor, including null.
        boolean can = SecurityPolicyStorageManager.getInstance().canEditAssetMembership(this.assetId, request.getStorageContext(), session);

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        // Callers read the answer from the result object and unwrap the Boolean; the result code
        // is 0 for both true and false.
        taskResult.getResultDetails().setResultObject(new Boolean(can));

	    log.debug("<<<CanEditAssetMembershipTask");
        return taskResult;
	}

}
