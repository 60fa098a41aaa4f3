/*
 * Supplies a DeleteAssetsTask as the processing step of the base template in
 * BaseLegacyDeleteManagementTask. The pre- and post-processing hooks are empty, so everything else
 * comes from the base flow: it retrieves the assets, locks the unlocked ones, deletes them, maps
 * failures back to DeletedUoiInfo entries and unlocks the failed assets it had locked. The
 * optional content state only changes which DeleteAssetsTask constructor is used.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import evsara.uoi.engine.UoiManagement;

/**
 * Implements delete using the delete assets task.
 */
public class LegacyDeleteUoisTask extends BaseLegacyDeleteManagementTask {
	
	/**
	 * Stays null unless the two-argument constructor is used; null selects the DeleteAssetsTask
	 * constructor without a content state.
	 */
	private String _contentState = null;

	/**
	 * @param uoiManagement
	 */
	public LegacyDeleteUoisTask(UoiManagement uoiManagement) {
		super(uoiManagement);

	}
	
	/**
	 * @param uoiManagement
	 * @param ContentState
	 */
	public LegacyDeleteUoisTask(UoiManagement uoiManagement, String ContentState) {
		super(uoiManagement);
		
		// Passing null here behaves exactly like the one-argument constructor.
		_contentState = ContentState;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#getDeleteManagementTask(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TeamsTask getDeleteManagementTask(AssetEntity[] assets,
											    SecuritySession session) {
		DeleteAssetsTask  deleteAssetsTask = null;
		
		// Picks the constructor by whether a content state was stored, so a missing state is never
		// passed on to DeleteAssetsTask.
		if(_contentState == null)
		{
		 	deleteAssetsTask = new DeleteAssetsTask(assets);
		}
		else
		{
			deleteAssetsTask = new DeleteAssetsTask(assets, _contentState);
		}
		
		return deleteAssetsTask;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#postProcessAssets(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void postProcessAssets(AssetEntity[] assets,
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		

	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#preProcessAssets(com.eldanex.server.asset.entity.AssetEntity[], com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void preProcessAssets(AssetEntity[] assets, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

	}

}
