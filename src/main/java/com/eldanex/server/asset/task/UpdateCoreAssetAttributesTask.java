/*
 * Saves the given assets without changing them: processAsset reports success for every asset, so
 * any asset that loaded and passes the lock check, when one is required, is written by the
 * parent's save. It also makes the lock requirement public and lets callers decide whether the
 * metadata batch handler updates all metadata.
 */
package com.eldanex.server.asset.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.List;

public class UpdateCoreAssetAttributesTask extends UpdateAssetsTask
{
	/**
	 * Defaults to true, matching the parent's fixed behavior; it must be set before the task
	 * executes, because it is read when the save completes.
	 */
	private boolean updateMetadataFlag = true;
	
	public void setUpdateMetadataFlag(boolean flag) {
		this.updateMetadataFlag = flag;
	}
	
    public UpdateCoreAssetAttributesTask(List<AssetEntity> assets)
    {
    	super(assets);
    }    
    
    @Override
    public void setRequiresAssetLock(boolean lock) {
    	super.setRequiresAssetLock(lock);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request,
        SecuritySession session) throws BaseTeamsException
    {
        return AssetResult.SUCCESSFUL_RESULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        //Only update the asset details without performing any additional processing
        super.saveAssets(assets, request, session);
    }

    @Override
    public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
    	// Passes the stored flag instead of the parent's fixed true, so setting it to false keeps
    	// the batch handler from updating all metadata.
    	setUpdateAllMetadataFlag(batchMDUpdateHandler, updateMetadataFlag);
    }
    
    private void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, boolean flag) {
    	batchMDUpdateHandler.setUpdateAllMetadata(flag);
	}

}
