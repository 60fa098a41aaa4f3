package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The UnlockAssetContentTask unlocks the content of assets, applying
 * business logic as well.
 */
public final class UnlockAssetContentTask extends UpdateAssetsTask 
{

    /**
     * Log for the class
     */
    private static final Log log = LogFactory
                    .getLog(UnlockAssetContentTask.class);

    /** Whether the unlock skips the business-rule checks (callers that unlock for a job on the user's behalf). */
    private boolean skipValidation;

    public void setSkipValidation(boolean skipValidation)
    {
        this.skipValidation = skipValidation;
    }

    /**
     * This constructor can be used to create a task object for
     * one or more assets.
     * @param assetIds the IDs of the assets to unlock. 
     */
    public UnlockAssetContentTask(AssetIdentifier[] assetIds)
    {
        super(assetIds);
    }

    public UnlockAssetContentTask(List<AssetIdentifier> assetIdList) {
        super.setAssetIds(assetIdList);
    }
    
    /**
     * This constructor can be used to create a task object for
     * one or more assets.
     * @param assets the assets to unlock. 
     */
    public UnlockAssetContentTask(AssetEntity[] assets)
    {
        super(assets);
    }
    
    /**
     * This constructor can be used to create a task object for
     * assets determined with a selection context.
     * @param context the selection context to use to determine
     * the assets to unlock.  This parameter cannot be {@code null}.
     */
    public UnlockAssetContentTask(SelectionContext context)
    {
        super(context);
    }
    
    private LockFailedData validateUserCanUnlockContent(AssetEntity asset, SecuritySession session)
    {
        if (log.isDebugEnabled())
        {
            log.debug("::validateUserCanUnlockContent(" + asset.getEntityId() + ")");
        }
        
        
        TeamsIdentifier userId = session.getUserId();
        Asset assetData = asset.getAsset();
        
        if (!asset.getAsset().isLocked())
        {
            log.debug("Asset is not locked.");
            
            LockDetails lockDetails =  new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK");
            return new LockFailedData(LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET, lockDetails);
            
        }
        
        if(!asset.getAsset().getAssetLockStateUserId().equals(userId)
        		&& !session.isSystemAdministrator()){
        	
            log.debug("Asset is locked by another user");
            LockDetails lockDetails = 
                new LockDetails(asset.getAsset().getAssetId(),
                                asset.getAsset().getAssetLockStateUserId(),
                                asset.getAsset().getAssetLockStateLastUpdateDate(),
                                "CONTENT_LOCK");
            return new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                                      lockDetails);
        	
        }
        
        if(assetData.isCheckedOut()){
            /*
             * We need to ensure that the content is checked out to the requesting user
             */
            if (!asset.getAsset().getContentLockStateUserId().equals(userId))
            {
            	if(!session.isSystemAdministrator()){
                log.debug("Asset is checked out by another user");
                LockDetails lockDetails = 
                    new LockDetails(asset.getAsset().getAssetId(),
                                    asset.getAsset().getContentLockStateUserId(),
                                    asset.getAsset().getContentLockStateLastUpdateDate(),
                                    "CONTENT_LOCK");
                return new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                                          lockDetails);}
            	else{
            		if(log.isInfoEnabled()){
            			StringBuilder msg = 
            				new StringBuilder("Asset ").append(assetData.getAssetId()).append(" is being unlocked")
            				.append(" by user with admin privleges(").append(userId).append(")");
            			log.info(msg.toString());
            		}
            	}
            }
            
        }else{
        	log.info("Asset content is already unlocked.");
        }
        return null;
        
    }
    
    
    
    /**
     * Unlocks the content of the specified asset.
     * @see com.eldanex.server.asset.task.UpdateAssetsTask#processAsset(com.eldanex.server.asset.entity.AssetEntity, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset,
        TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace("::processAsset()");

        LockFailedData data = skipValidation ? null : this.validateUserCanUnlockContent(asset, session);
        if (data != null)
        {
            log.debug("Asset failed business rules validation for locking");
            throw new LockException( data );
        }
        
        this.unlockAssetContent(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    
    /**
     * Unlocks the content of the asset by resetting its content state.
     * @param asset the asset to unlock.
     * @param userId the id of the user requesting the unlock.
     */
    private void unlockAssetContent(AssetEntity asset, TeamsIdentifier userId)
    {
        log.trace("::unlockAssetContent()");
        
        Asset assetRecord = asset.getAsset();
        assetRecord.setContentState("NORMAL");
        assetRecord.setContentLockStateUserId(userId);
        assetRecord.setContentLockStateLastUpdateDate(new Date());
    }
    
    
    @Override
    protected void setUpdateAllMetadataFlag(final InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
	{
		batchMDUpdateHandler.setUpdateAllMetadata(this.isContainerUpdateInvolved());
	}
}
