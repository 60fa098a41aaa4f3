/*
 * Supplies a PurgeAssetsTask as the processing step of the base template in
 * BaseLegacyDeleteManagementTask. Content deletion errors are ignored for every caller. System
 * administrators may always act on assets locked by other users; any other session follows the
 * UoiManagement flag, which is false when no UoiManagement was given. The pre-processing hook only
 * writes trace lines and post-processing does nothing, so locking and failure mapping come from
 * the base flow.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.PurgeAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

/**
 * Purges assets.
 */
public class LegacyPurgeUoisTask extends BaseLegacyDeleteManagementTask {
	
	
	private static final Log log = LogFactory.getLog(LegacyPurgeUoisTask.class);

	/**
	 * @param mgt
	 */
	public LegacyPurgeUoisTask(UoiManagement mgt) {
		super(mgt);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#getDeleteManagementTask(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TeamsTask getDeleteManagementTask(AssetEntity[] assets, SecuritySession session) {
		PurgeAssetsTask task = new PurgeAssetsTask(assets); 
		// Set unconditionally, whatever the session or UoiManagement holds.
		task.setIgnoreContentDeletionErrors(true);
		//System Admins can purge even locked assets.
		if (session.isSystemAdministrator()){
			// Administrators override the UoiManagement setting, so its flag is never consulted
			// for them.
			task.setAllowOperationsOnAssetsLockedByOtherUsers(true);
		}else{
			// Inherited value, which is false when the base class holds no UoiManagement.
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

	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#preProcessAssets(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void preProcessAssets(AssetEntity[] assets, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// No pre-processing. The base still locks every unlocked asset after this returns and
		// before the purge runs.
		log.trace(">>preProcessAssets()");
		
		
		log.trace("<<preProcessAssets()");
	}

}
