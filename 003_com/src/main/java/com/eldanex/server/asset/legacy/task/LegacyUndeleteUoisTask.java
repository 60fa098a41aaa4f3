package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

/**
 * The LegacyUndeleteUoisTask undeletes assets as it
 * did in the legacy system.
 * It will unlock assets if necessary based on this:
 * -Admin: before the undelete, unlock assets not locked by the current user
 * -Everyone: after the undelete, unlock all assets that are no longer deleted
 */
public class LegacyUndeleteUoisTask extends BaseLegacyDeleteManagementTask
{
	private static final Log log = LogFactory.getLog(LegacyUndeleteUoisTask.class);

	/**
	 * Ctor
	 * @param uoiManagement 
	 */
	public LegacyUndeleteUoisTask(UoiManagement uoiManagement)
	{
		super(uoiManagement);
	}
	
	
	/**
	 * Supplies the undelete task that the base class runs between preProcessAssets and
	 * postProcessAssets.
	 */
	@Override
	protected TeamsTask getDeleteManagementTask(AssetEntity[] assets)
	{
		return new UndeleteAssetsTask(assets);
	}

	   
	/**
	 * Runs before the undelete, so an admin's undelete is not blocked by locks other users hold;
	 * non-admins get no unlocking here.
	 */
	@Override
	protected void preProcessAssets(AssetEntity[] assets, TaskRequest req, SecuritySession session) throws BaseTeamsException
	{
		
		log.trace(">>preProcessAssets()");
		
		//If admin, unlock all assets that are not locked by the current user
		if (session.isSystemAdministrator())
		{
			log.debug("Is an admin - looking for assets to unlock");
			super.unlockAssetsNotLockedByCurrentUser(assets, req, session);
		}

		log.trace("<<preProcessAssets()");
	}
	
	
	/**
	 * Unlock all assets that are not deleted.
	 */
	@Override
	protected void postProcessAssets(AssetEntity[] assets, TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>postProcessAssets()");
		
		//Unlock all assets that are not deleted
		ArrayList unlockList = new ArrayList(assets.length);
		boolean debug = log.isDebugEnabled();

		// Only assets whose deleted flag is now false are unlocked, so assets still deleted after
		// the undelete keep their lock state.
		for (int i = 0; i < assets.length; i++) 
		{
			if (!assets[i].getAsset().isDeleted()) 
			{
				unlockList.add(assets[i]);
				if (debug)
				{
					log.debug("Added asset " + assets[i].getEntityId() + " for unlock");
				}
			}
		}
		
		// When every asset is still deleted, or the array is empty, no unlock task is run.
		if (!unlockList.isEmpty())
		{
			log.debug("Unlocking assets...");
			
			AssetEntity[] unlockAssets = (AssetEntity[]) (((AssetEntity[]) unlockList.toArray(new AssetEntity[unlockList.size()])));
			TaskResult unlockResult = new UnlockAssetsTask(unlockAssets).execute(req, session);
			if (!unlockResult.isResultSuccessful())
			{
				// A failed unlock throws even though the undelete has already happened, so the
				// caller sees an error for assets that are undeleted.
				throw new BaseTeamsException("message.error.default", "Unable to lock assets after undelete");
			}
			
			log.debug("Assets unlocked.");
		}
		
		
		log.trace("<<postProcessAssets()");
		
		
	}
	
	
}
