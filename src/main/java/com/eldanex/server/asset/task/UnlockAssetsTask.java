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
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The UnlockAssetsTask unlocks assets, applying business logic
 * as well.
 */
public class UnlockAssetsTask extends UpdateAssetsTask 
{

    /**
     * Log for the class
     */
    private static final Log log = LogFactory
                    .getLog(UnlockAssetsTask.class);
 
    private boolean canUnlockAssetsLockedbyOtherUser = false;
    private AssetUnlockCriteria assetUnlockCriteria = new AssetUnlockCriteria();
    
    /**
     * This constructor can be used to create a task object for
     * a single asset.
     * @param id the ID of the asset to unlock. 
     */
    public UnlockAssetsTask(AssetIdentifier id)
    {
        super(id);
        this.setRequiresAssetLock(false);
    }
    
    /**
     * This constructor can be used to create a task object for
     * one or more assets.
     * @param ids the IDs of the assets to unlock. 
     */
    public UnlockAssetsTask(AssetIdentifier[] ids)
    {
        super(ids);
        this.setRequiresAssetLock(false);
    }

    /**
     * This constructor can be used to create a task object for
     * one or more assets.
     * @param assets the assets to unlock. 
     */
    public UnlockAssetsTask(AssetEntity[] assets)
    {
        super(assets);
        this.setRequiresAssetLock(false);
    }
    
    /**
     * This constructor can be used to create a task object for
     * assets determined with a selection context.
     * @param context the selection context to use to determine
     * the assets to unlock.  This parameter cannot be {@code null}.
     */
    public UnlockAssetsTask(SelectionContext context)
    {
        super(context);
        this.setRequiresAssetLock(false);
    }
    
    public UnlockAssetsTask(AssetUnlockCriteria unlockAssetsCriteria){
    	this.assetUnlockCriteria =  unlockAssetsCriteria;
    	this.setRequiresAssetLock(false);
    	if(assetUnlockCriteria != null){
    		if(assetUnlockCriteria.getunlock_criteria().compareTo(
    				AssetUnlockCriteria.UNLOCK_CRITIERIA.ASSET_IDS)==0){
        		super.setAssetIdList(assetUnlockCriteria.getAssetIdList());
        	}
        	else if(assetUnlockCriteria.getunlock_criteria().
        					compareTo(AssetUnlockCriteria.UNLOCK_CRITIERIA.SELECTION_CONTEXT) ==0)
        		super.setSelectionContext(assetUnlockCriteria.getSelectionContext());
        	else
        		super.setBulkProcess(true);
    		
    		canUnlockAssetsLockedbyOtherUser = assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers();
    	}
    }
    
    
    /**
     * Unlocks the asset by resetting its asset state.
     * @param asset the asset to unlock.
     * @param userId the id of the user requesting the unlock.
     */
    private void unlockAsset(AssetEntity asset, TeamsIdentifier userId)
    {
        log.debug("::unlockAsset()");
        
        Asset assetRecord = asset.getAsset();
        assetRecord.setAssetState("NORMAL");
        assetRecord.setAssetLockStateUserId(userId);
        assetRecord.setAssetLockStateLastUpdateDate(new Date());
    }
    
    private boolean canAssetBeUnlockedByUser(AssetEntity entity, SecuritySession session){
    	if(log.isDebugEnabled()){
    		log.debug("::canAssetBeUnlockedByUser()");
    		log.debug("Asset=" + entity.getEntityId()
    				+ ",Locked?=" + entity.getAsset().isLocked() 
    				+ ",Current lock holder=[" + entity.getAsset().getAssetLockStateUserId() 
    				+ "],Lock attainee=[" + session.getUserId() + "]");
    	}
    	Asset asset = entity.getAsset();
    	
    	if(asset.isLocked() && !session.isSystemAdministrator() &&
    			!assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers() && 
    			!AssetEntityUtil.isAssetLockedByUser(entity, session) || asset.isDeleted() ){
    		
    		if(log.isWarnEnabled()){
    			log.info("Asset is not in locked state or doesnot have permission to unlock the asset.");
    			StringBuilder buf = 
    				new StringBuilder("This operation requires asset (").append(asset.getAssetId())
    				.append(")  to be locked or user doesnot have permission to unlock.");
    			log.warn(buf.toString());
    		}
    		return false;
    	}else{
    		return true;
    	}
    	
    	
    }
    
    
    /**
     * Unlocks the specified asset.
     * @see com.eldanex.server.asset.task.UpdateAssetsTask#processAsset(com.eldanex.server.asset.entity.AssetEntity, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset,
        TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug("::processAsset()");
        if(!canAssetBeUnlockedByUser(asset,session)){
        	log.debug("Asset failed business rules validation for unlocking");
            return AssetResult.FAILED_RESULT;
        }
        this.unlockAsset(asset, session.getUserId());
        
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    
    @Override
    protected void setUpdateAllMetadataFlag(final InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
	{
		batchMDUpdateHandler.setUpdateAllMetadata(this.isContainerUpdateInvolved());
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		if(assetUnlockCriteria == null)
    		super.validateRequestAndParameters(request, session);
	}

	@Override
	protected BulkAssetResult processAllAssets(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		return AssetEntityStorageManager.getInstance().unlockAllAssets(assetUnlockCriteria 
				, session, request.getStorageContext());
		
	}
}
