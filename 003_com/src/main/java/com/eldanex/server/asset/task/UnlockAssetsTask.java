package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task unlocks an asset.
 */
public class UnlockAssetsTask extends UpdateAssetsTask
{
    private static final Log log = LogFactory.getLog(UnlockAssetsTask.class);
    /**
     * Bulk unlock criteria used to qualify, select, etc assets to encapsulate.
     */
    private AssetUnlockCriteria assetUnlockCriteria = null;

    public UnlockAssetsTask(AssetIdentifier id)
    {
        // Unlock must not require the asset lock, since the lock being released may belong to
        // another user or be stale.
        super(id);
        //unlocking does not require the asset lock to be held.
        super.setRequiresAssetLock(false);
    }
    
    public UnlockAssetsTask(AssetIdentifier[] ids)
    {
        super(ids);
        super.setRequiresAssetLock(false);
    }
    
    public UnlockAssetsTask(AssetEntity[] assets)
    {
        super(assets);
        super.setRequiresAssetLock(false);
    }
    
    public UnlockAssetsTask(SelectionContext context)
    {
        super(context);
        super.setRequiresAssetLock(false);
    }
    
    /**
     * UnlockAssetsTask with which you can bulk unlock all filtered assets or
     * those asset ids in a particular selection context.
     * @param assetUnlockCriteria The bulk unlock criteria indicating which assets of bulk unlock
     * task should unlock.
     */
    public UnlockAssetsTask(AssetUnlockCriteria assetUnlockCriteria) {
        // When the criteria is null no ids, context or bulk flag are set, and unlike the other
        // constructors requiresAssetLock is not set to false here.
        this.assetUnlockCriteria = assetUnlockCriteria;
        if (assetUnlockCriteria != null) {
            // ASSET_IDS and SELECTION_CONTEXT use per-asset processing; any other criteria value
            // is handled by the storage manager in bulk.
            if (assetUnlockCriteria.getunlock_criteria().compareTo(AssetUnlockCriteria.UNLOCK_CRITIERIA.ASSET_IDS) == 0) {
                super.setAssetIdList(assetUnlockCriteria.getAssetIdList());
            } else if (assetUnlockCriteria.getunlock_criteria().compareTo(AssetUnlockCriteria.UNLOCK_CRITIERIA.SELECTION_CONTEXT) == 0) {
                super.setSelectionContext(assetUnlockCriteria.getSelectionContext());
            } else {
            	//Any other criteria is processed as a bulk operation.
                super.setBulkProcess(true);
            }   
        }
    }

    /**
     * Unlocks the given asset
     * @param asset The asset retreived from the database
     * @param userId User performing the unlock
     */
    private void unlockAsset(AssetEntity asset, TeamsIdentifier userId)
    {
        log.debug("::unlockAsset()");
 
        // Set the asset as unlocked
        Asset a = asset.getAsset();
        // The asset state user id is set to the unlocking user, so the record shows who released
        // the lock.
        a.setAssetState("NORMAL");
        a.setAssetStateUserId(userId);
        a.setAssetStateLastUpdateDate(new Date());
    }
    
    /**
     * Simple business rule. If the asset is already locked by a user other than the current logged
     * in user, then it cannot be unlocked (unless user is system admin)
     * @param entity The asset to be unlocked
     * @param session The users current session
     * @return <c>true</c> if the asset can be unlocked, <c>false</c> otherwise.
     */
    private boolean canAssetBeUnlockedByUser(AssetEntity entity,
                                                          SecuritySession session)
    {
        if (log.isDebugEnabled())
        {
            log.debug("::canAssetBeUnlockedByUser()");
            log.debug("Asset=" + entity.getEntityId() + ",Locked?=" + entity.getAsset().isLocked() +
                      ",Current lock holder=[" + entity.getAsset().getAssetStateUserId() +
                      "],Lock attainee=[" + session.getUserId() + "]");
        }

    	Asset asset = entity.getAsset();
        // An asset that is not locked counts as unlockable, so unlocking an unlocked asset
        // succeeds and rewrites its state.
        if (asset.isLocked())
        {
            if (!asset.getAssetStateUserId().equals(session.getUserId()))
            {
                // Test for system admin unlock
                if (!session.isSystemAdministrator())
                {
                    if (log.isWarnEnabled())
                    {
                	    log.warn(new StringBuffer("User ").append(session.getUserId())
                	            .append(" attempted to unlock asset ").append(asset.getAssetId())
                	            .append(" but it is locked by ").append(asset.getAssetStateUserId())
                	            .toString());
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Processes an asset, performing unlocking.
     * @param asset The asset to unlock
     * @param request All request data used to do the unlock
     * @param session The current session context
     * @return The result of unlocking the asset
     * @throws BaseTeamsException 
     */
    @Override
	protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
    	log.debug("::processAsset()");
        
        if(!canAssetBeUnlockedByUser(asset, session)) {
            log.debug("Asset failed business rules validation for unlocking");
            // Refusal is reported as a failed result instead of an exception, so the other assets
            // in the batch still get processed.
            return AssetResult.FAILED_RESULT;
        }
         
        // Do that unlocking.
        unlockAsset(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
	}

	
	@Override
	protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
		// Update all metadata only when a container update is involved
		batchMDUpdateHandler.setUpdateAllMetadata(isContainerUpdateInvolved());
	}


	/**
     * Skips the standard request validation when the task was built from unlock criteria.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
                                                                                throws BaseTeamsException
    {
        // Tasks built from unlock criteria bypass the base request checks.
        if(this.assetUnlockCriteria==null){
            super.validateRequestAndParameters(request, session);
        }    
    }

    @Override
    protected BulkAssetResult processAllAssets(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {       
        // In bulk mode all qualifying assets are unlocked by the storage manager, which skips the
        // per-asset rule in canAssetBeUnlockedByUser.
        return AssetEntityStorageManager.getInstance().unlockAllAssets(session, request.getStorageContext());
    }


}
