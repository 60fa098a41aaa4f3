/*
 * Unlocks an asset's content by its id string, holding an asset lock around the content unlock.
 * executeTask loads the asset, takes the asset lock through LockUtil.lockAsset, runs
 * UnlockAssetContentTask and turns its result into a StatMsg. It then releases the asset lock only
 * if the asset was unlocked before the task began. Failures before the content unlock return
 * result code 2; the content outcome itself travels in the StatMsg set as the result object.
 */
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
 * Task that unlocks the content of an asset, locking the asset first if needed
 * and releasing that lock again afterwards.
 */
public final class LegacyUnlockAssetContentTask extends TeamsTask 
{
	private static final Log log = LogFactory.getLog(LegacyUnlockAssetContentTask.class);
	
	/**
	 * The id is wrapped in an AssetIdentifier only when the task runs, so it must be set before
	 * execution.
	 */
	private String _assetId;
	
	public LegacyUnlockAssetContentTask(String id)
	{
		setAssetId(id);
	}
	
	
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
		
		// A failed retrieve is reported as result code 2 with StatMsg status 5, on the retrieve
		// task's own result object.
		if (!result.isResultSuccessful())
		{
			
			String msg = new StringBuffer("Asset ").append(assetId).append(" was not found.").toString();
			log.info(msg);
			statMsg = new StatMsg(msg, 5);
			
			result.getResultDetails().setResultCode(2);
			result.setResultObject(statMsg);
			return result;
		}
		
		AssetEntity asset = (AssetEntity) result.getResultObject();
		log.debug("asset loaded.");
		
		//If the asset is not locked yet, the lock taken here is released again at the end
		boolean needsUnlock = !asset.getAsset().isLocked();
		
		//Lock the asset
		statMsg = LockUtil.lockAsset(asset, request, session);
		// lockAsset returns null both when it takes the lock and when the current user already
		// holds it. A lock held by another user gives status NOT_OK_TO_LOCK (5).
		if (statMsg != null)
		{
			log.info("Lock failed.");
			result.getResultDetails().setResultCode(2);
			result.setResultObject(statMsg);
			return result;
		}
		
		//Unlock the content
		UnlockAssetContentTask unlockContentTask = new UnlockAssetContentTask(asset.asArray());
		TaskResult res = unlockContentTask.execute(request, session);
		statMsg = LockUtil.buildStatMsgFromLockResult(res);
		
		//Release the temporary asset lock
		if (needsUnlock)
		{
			// Only a lock taken by this task is released, so an asset the caller had already
			// locked stays locked.
			StatMsg unlockRet = LockUtil.unlockAsset(asset, request, session);
			if (unlockRet != null)
			{
				log.debug("Unlock failed");
				result.getResultDetails().setResultCode(2);
				result.setResultObject(statMsg);
				return result;
			}
		}

		result.setResultObject(statMsg);
		
		log.debug("<<executeTask()");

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
