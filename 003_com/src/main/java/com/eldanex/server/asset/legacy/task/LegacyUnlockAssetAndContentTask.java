package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LockUtil;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

/**
 * Task that unlocks the content and then the asset itself, as in the legacy system.
 */
public final class LegacyUnlockAssetAndContentTask extends TeamsTask 
{
	private static final Log log = LogFactory.getLog(LegacyUnlockAssetAndContentTask.class);
	
	private String _assetId;
	
	public LegacyUnlockAssetAndContentTask(String id)
	{
		setAssetId(id);
	}
	
	
	/**
	 * Returns result code 2 with a StatMsg on every failure; on success the result object is a
	 * StatMsg with a null text and status 0.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
		log.debug(">>executeTask()");
		
		AssetIdentifier assetId          = new AssetIdentifier(_assetId);
		TaskResult      result           = new TaskResult();
		
		StatMsg         statMsg  = null;
		
		//Load the asset
		RetrieveAssetTask retrieveTask = new RetrieveAssetTask(assetId);
		result           		= retrieveTask.execute(request, session);
		
		if (!result.isResultSuccessful())
		{
			
			String msg = new StringBuffer("Asset ").append(assetId).append(" was not found.").toString();
			log.info(msg);
			statMsg = new StatMsg(msg, 5);
			
			// The retrieve result is reused as the returned result, so its code is overwritten
			// rather than a new result being built.
			result.getResultDetails().setResultCode(2);
			result.setResultObject(statMsg);
			return result;
		}
		
		AssetEntity asset = (AssetEntity) result.getResultObject();
		log.debug("asset loaded.");
		
		//Validate that the asset is actually locked.  If not, then don't do anything and
		//report the error back to the user.
		//Also, validate that the calling user has rights to unlock (must be admin or owner to unlock),
		//else return with a failure
		if (!asset.getAsset().isLocked() || 
			(!session.isSystemAdministrator() && !asset.getAsset().getAssetStateUserId().equals(session.getUserId())))
		{
			String msg = new StringBuffer("Asset ").append(assetId).append(" is not locked or is not locked by a user that can unlock it.").toString();
			log.info(msg);
			statMsg = new StatMsg(msg, 5);
			
			result.getResultDetails().setResultCode(2);
			result.setResultObject(statMsg);
			return result;
		}
		
		//Unlock the content
		log.debug("Unlocking content...");
		// Content is unlocked before the asset, so a content failure leaves the asset lock in
		// place and stops here.
		UnlockAssetContentTask unlockContentTask = new UnlockAssetContentTask(asset.asArray());
		TaskResult res = unlockContentTask.execute(request, session);
		if (!res.isResultSuccessful())
		{
			statMsg = LockUtil.buildStatMsgFromLockResult(res);
			result.getResultDetails().setResultCode(2);
			result.setResultObject(statMsg);
			return result;
		}
		
		//Unlock the asset
		log.debug("Unlocking asset...");
		// LockUtil.unlockAsset returns null on success and a StatMsg describing the failure
		// otherwise.
		statMsg = LockUtil.unlockAsset(asset, request, session);
		if (statMsg != null)
		{
    		result.getResultDetails().setResultCode(2);
    		result.setResultObject(statMsg);
    		return result;				
		}
		log.debug("Asset unlocked.");

		result.setResultObject(new StatMsg(null, 0));
		
		log.debug("<<unlockAssetAndContent()");

		return result;
	}	
	
	
	public void setAssetId(String assetId)
	{
		_assetId = assetId;
	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
	{
		//No validation implemented
	}
	
	
}
