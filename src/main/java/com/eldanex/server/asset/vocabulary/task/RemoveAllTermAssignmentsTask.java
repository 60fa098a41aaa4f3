package com.eldanex.server.asset.vocabulary.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a task to remove all term assignments for a set of an asset
 * 
 *
 */
public final class RemoveAllTermAssignmentsTask extends AssetTask{
	

	/**
	 * Task that unassigns every term from a set of assets, whatever terms they have.
	 */
	private static final Log log = LogFactory.getLog (RemoveAllTermAssignmentsTask.class);

	
	/**
	 * Instantiates a new remove all term assignments task for a set of assets
	 * 
	 * @param assets The asset entities to modify
	 */	
	public RemoveAllTermAssignmentsTask(AssetEntity[]assets)  {
		super(assets);
	}
	
	/**
	 * Instantiates a new remove all term assignments task for a single asset
	 * 
	 * @param assetId The identifier of the asset that should have all term assignments removed
	 */	
	public RemoveAllTermAssignmentsTask(AssetIdentifier assetId)  {
		super(assetId);
	}
	
	public RemoveAllTermAssignmentsTask(AssetIdentifier[] assetIds) {
		super(assetIds);
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.task.AssetTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// Load the assets
		super.loadAssetsAndSetAssetIds(request,session);
		// Assets must be locked by the session before their terms are removed; the check runs
		// before any storage change.
		super.validateAssetsAreLocked(super.getAssets(), session);
		// All assets are cleared in one storage call, and no category-changed event is sent.
		TermEntityStorageManager.getInstance().unassignAllTermsFromEntities(super.getAssetIds(), request.getStorageContext());
		log.trace("<<executeTask()");
		return new TaskResult();
	}
	
}
