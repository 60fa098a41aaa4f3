package com.eldanex.server.asset.legacy.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

/**
 * Convenience class for locking
 * in the legacy tasks.
 * All methods are static and based on parameters.
 *
 */
public final class LockUtil
{
	
	private static final Log log = LogFactory.getLog(LockUtil.class);
	
	/**
	 * Status values used in StatMsg results; 0 means success and 1 a general error elsewhere in
	 * this class.
	 */
	public static final int NOT_OK_TO_LOCK = 5;
	public static final int OK_TO_LOCK     = 4;
	
	
	/**
	 * Lock an asset
	 * @param asset
	 * @param req
	 * @param session
	 * @return null if ok <br>
	 * Otherwise, a StatMsg describing why the lock failed.
	 * @throws BaseTeamsException
	 */
	public static StatMsg lockAsset(AssetEntity asset, TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		
		log.debug(">>lockAsset()");
		
		if (asset.getAsset().isLocked())
		{
			// Expects a locked asset to have a state user id; the id is compared with the session
			// user.
			if (!asset.getAsset().getAssetStateUserId().equals(session.getUserId()))
			{
				String msg = new StringBuffer("Asset ").append(asset.getEntityId()).append(" is locked by ").append(asset.getAsset().getAssetStateUserId()).toString();
				log.info(msg);
				return new StatMsg(msg, NOT_OK_TO_LOCK);
			}
			else
			{
				log.debug("Asset is already locked by user.");
			}
		}
		else
		{
			log.debug("Locking asset...");
			LockAssetsTask lockTask = new LockAssetsTask(asset.asArray());
			TaskResult res = lockTask.execute(req, session);
			if (!res.isResultSuccessful())
			{
				log.debug("Asset lock failed.");
				return buildStatMsgFromLockResult(res);
			}
			else
			{
				log.debug("Asset lock successful");
			}
		}
		
		log.debug("<<lockAsset()");

		return null;
	}
	
	
	/**
	 * Unlock an asset.
	 * @param asset
	 * @param req
	 * @param session
	 * @return null if ok<br>
	 * otherwise, a StatMsg describing why the unlock failed.
	 * @throws BaseTeamsException
	 */
	public static StatMsg unlockAsset(AssetEntity asset, TaskRequest req, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>unlockAsset()");
		
		StatMsg ret = null;
		
		UnlockAssetsTask unlockTask = new UnlockAssetsTask(asset.asArray());
		TaskResult res = unlockTask.execute(req, session);
		// Only failure is mapped; success returns null rather than a status-0 StatMsg.
		if (!res.isResultSuccessful())
		{
			ret = buildStatMsgFromResult(res);
		}	
		
		
		log.debug("<<unlockAsset()");
		return ret;
	}
	
	
	/**
	 * Build a StatMsg based on the result of a lock.
	 * @param result
	 * @return the StatMsg for the result
	 */
	public static StatMsg buildStatMsgFromLockResult(TaskResult result) 
	{
		log.debug("::buildStatMsgFromLockResult()");
		
		StatMsg ret = null;
		
		if (result.isResultSuccessful())
		{
			ret = new StatMsg(null, 0);
		}
		else
		{
			//Check the exception for the first failed object
			//to determine the status
			if (result.getResultDetails().getFailedObjects().size() > 0)
			{
				// Only the first failed object's exception decides the status; other failures are
				// not reported.
				Throwable cause = (Throwable) result.getResultDetails().getFailedObjectToExceptionMap().get(result.getResultDetails().getFailedObjects().get(0));
				// A null cause is not a LockException and would reach the else branch, where
				// cause.toString() is called.
				if (cause instanceof LockException)
				{
					
					LockException lockException = (LockException) cause;
					LockFailedData lockData = lockException.getLockFailedData();
					
					if (lockData == null)
					{
						log.warn("Was expecting LockFailedData but got none.");
					}
					else
					{
						//Check if entity is deleted
						if (lockData.getFailure().equals(LockFailedData.LockFailureEnum.ENTITY_DELETED))
						{
							ret = new StatMsg("Asset is in the recycle bin and cannot be locked.", NOT_OK_TO_LOCK);
						}
						//An ignored lock attempt counts as success
						else if (lockData.getFailure().equals(LockFailedData.LockFailureEnum.LOCK_ATTEMPT_IGNORED))
						{
							ret = new StatMsg(null, 0);
						}
						else
						{
							ret = new StatMsg(lockData.toString(), NOT_OK_TO_LOCK);
						}
					}
				}
				else
				{
					ret = new StatMsg("An error occurred processing the request: " + cause.toString(),
									  1);
				}
			} 
			
			// Covers a failure with no failed objects, or a LockException without LockFailedData.
			if (ret == null)
			{
				ret = new StatMsg("An error occurred processing the request.",
								  1);
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * Build a StatMsg based on the result of an unlock.
	 * @param result
	 * @return the StatMsg for the result
	 */
	public static StatMsg buildStatMsgFromResult(TaskResult result) 
	{
		
		StatMsg ret = null;
		
		if (result.isResultSuccessful())
		{
			ret = new StatMsg(null, 0);
		}
		else
		{
			if (result.getResultDetails().getFailedObjects().size() > 0)
			{
				Throwable cause = (Throwable) result.getResultDetails().getFailedObjectToExceptionMap().get(result.getResultDetails().getFailedObjects().get(0));
				if (cause != null)
				{
					ret = new StatMsg("An error occurred processing the request: " + cause.toString(), 
							  		  1);
				}
				else
				{
					ret = new StatMsg("An error occurred processing the request.",
									  1);		
				}
			} 
			
			if (ret == null)
			{
				ret = new StatMsg("An error occurred processing the request.",
								  1);
			}
		}
		
		return ret;
		
	}
	
}
