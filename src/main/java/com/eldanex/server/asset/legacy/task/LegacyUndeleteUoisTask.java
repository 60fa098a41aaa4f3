/*
 * Supplies an UndeleteAssetsTask as the processing step of the base template in
 * BaseLegacyDeleteManagementTask. It grants the override for assets locked by other users in the
 * same way as purge: always for system administrators, otherwise from the UoiManagement flag.
 * After processing, each asset entity that no longer reports itself deleted is unlocked, whoever
 * held the lock. A failed unlock throws a BaseTeamsException after the undelete has already run,
 * so the caller then gets no UoiManagement result.
 */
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
 * Undeletes deleted assets.
 */
public class LegacyUndeleteUoisTask extends BaseLegacyDeleteManagementTask {
	
	
	private static final Log log = LogFactory.getLog(LegacyUndeleteUoisTask.class);

	
	/**
	 * @param uoiManagement
	 */
	public LegacyUndeleteUoisTask(UoiManagement uoiManagement) {
		super(uoiManagement);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#getDeleteManagementTask(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TeamsTask getDeleteManagementTask(AssetEntity[] assets, SecuritySession session) {
		UndeleteAssetsTask task = new UndeleteAssetsTask(assets);
		
		if (session.isSystemAdministrator()){
			// Administrators always get the override; the UoiManagement flag is not read.
			task.setAllowOperationsOnAssetsLockedByOtherUsers(true);
		}else{
			// Non-administrators use the inherited flag, which is false when no UoiManagement is
			// held.
			task.setAllowOperationsOnAssetsLockedByOtherUsers(
					isAllowOperationsOnAssetsLockedByOtherUsers());
		}
		return task;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#postProcessAssets(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void postProcessAssets(AssetEntity[] assets, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>postProcessAssets()");
		
		//
		//Unlock any that were locked for undelete.
		//
		ArrayList unlockList = new ArrayList(assets.length);
		
		boolean debug = log.isDebugEnabled();
		
		// The base passes only the non-null retrieved assets, so no null check is needed here.
		for (int i = 0; i < assets.length; i++){	
			//Assets that are no longer deleted get unlocked.
			if (!assets[i].getAsset().isDeleted()){
				unlockList.add(assets[i]);
				if (debug)
					log.debug("Added asset " + assets[i].getEntityId() + " for unlock");
			}
		}
		
		
		if (!unlockList.isEmpty()){
		
			log.debug("Unlocking assets...");
			AssetEntity[] unlockAssets = (AssetEntity[])unlockList.toArray(new AssetEntity[unlockList.size()]);
			TaskResult unlockResult = new UnlockAssetsTask(unlockAssets).execute(request, session);
			// Any unlock failure turns into an exception. No partial result is returned and the
			// undelete is not rolled back here.
			if (!unlockResult.isResultSuccessful()){
				throw new BaseTeamsException("message.error.default", 
						"Unable to lock assets after undelete");
			}
			log.debug("Assets unlocked.");
		}
		
		
		log.trace("<<postProcessAssets()");
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#preProcessAssets(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void preProcessAssets(AssetEntity[] assets, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// No pre-processing. The base locks every unlocked asset after this returns, and
		// postProcessAssets later releases the locks on assets that are no longer deleted.
		log.trace(">>preProcessAssets()");
		
		
		log.trace("<<preProcessAssets()");
	}

}
