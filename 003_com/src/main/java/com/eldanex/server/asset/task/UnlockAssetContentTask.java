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
 * Task object to Unlock the content for an asset
 */
public final class UnlockAssetContentTask extends UpdateAssetsTask
{
   
    private static final Log log = LogFactory.getLog(UnlockAssetContentTask.class);

    /**
     * Create UnlockContentTask for list of assets
     * @param assetIds The assets to unlock the content for
     */
    public UnlockAssetContentTask(AssetIdentifier[] assetIds)
    {
        super(assetIds);
    }
    
    /**
     * Create UnlockContentTask for list of assets
     * @param assetIdList The assets to unlock the content for
     */
    public UnlockAssetContentTask(List<AssetIdentifier> assetIdList)
    {
        super.setAssetIds(assetIdList);
    }

    /**
     * Create UnlockContentTask for an array of assets. Note, assets are *NOT* reread 
     * and must be obtained previously.
     * @param assets The assets to unlock the content for
     */
    public UnlockAssetContentTask(AssetEntity[] assets)
    {
        super(assets);
    }

    /**
     * Create UnlockContentTask for a selection context
     * @param context The selection context from which to get the assets
     */
    public UnlockAssetContentTask(SelectionContext context)
    {
        super(context);
    }

    /**
     * Checks to make sure the user can unlock the content for an asset. The asset must be
     * locked by the user, and in addition one of the following must be true:
     * <ol>
     *  <li>Asset is not checked out.</li>
     *  <li>Asset is checked out by the user.</li>
     *  <li>User is a system administrator.</li>
     * </ol>
     * @param asset The asset for which to get requested lock information.
     * @param session The current user's information.
     * @return A <c>LockFailedData</c> reference indicating lock information for asset that 
     * prohibits the unlock, or <c>null</c> if the unlock is allowed.
     */
    private LockFailedData validateUserCanUnlockContent(AssetEntity asset, SecuritySession session)   
    {
        if (log.isDebugEnabled())
        {
            log.debug("::validateUserCanUnlockContent(" + asset.getEntityId() + ")");
        }

        TeamsIdentifier userId = session.getUserId();

        // If we determine no business rules were broken with our validation, this
        // value will be set to null.
        LockFailedData data = null;
        // The checks run in order: not locked, locked by someone else, then checked out; the first
        // broken rule decides the failure reason.
        if (!asset.getAsset().isLocked())
        {
        	log.debug("Asset is not locked.");
            data = new LockFailedData(LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET, 
                          new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }
        else if (!asset.getAsset().getAssetStateUserId().equals(userId))
        {
        	log.debug("Asset is locked by another user");
            data = new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER, 
                    new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getAssetStateUserId(), 
                            asset.getAsset().getAssetStateLastUpdateDate(), "CONTENT_LOCK"));
        }
        else if (asset.getAsset().isCheckedOut()) 
        {

        	// The folder/asset is checked out. This is valid IF the user checked it out
        	// or if the user is an administrator.
        	if (!asset.getAsset().getContentStateUserId().equals(userId)) 
        	{
        		if(!session.isSystemAdministrator()) 
        		{
        			log.debug("Asset is checked out by another user");
        			data = new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER, 
        					new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getContentStateUserId(), 
									asset.getAsset().getContentStateLastUpdateDate(), "CONTENT_LOCK"));
        		} 
        		else 
        		{
                    if (log.isInfoEnabled()) 
                    {
                        log.info("Asset " + asset.getAsset().getAssetId() 
                        				+ " is being unlocked by user with admin privleges(" 
                        				+ userId + ")");
                    }
        		}
        	}
        }
        else 
        {
        	// A locked, unchecked out asset passes with null data and is still written as unlocked
        	// content.
        	log.info("Asset content is already unlocked.");
        }

        return data;
    }

    /**
     * Unlock the content of an asset. This is only done on assets that are currently locked.
     * @param asset The asset to unlock the content for.
     * @param userId User performing the unlock
     */
    private void unlockAssetContent(AssetEntity asset, TeamsIdentifier userId)
    {
        log.trace("::unlockAssetContent()");
        // Unlock the asset
        Asset a = asset.getAsset();
        // Only content state changes here; the asset state lock is left as it was.
        a.setContentState("NORMAL");
        a.setContentStateUserId(userId);
        a.setContentStateLastUpdateDate(new Date());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request,
                                                                        SecuritySession session)
                                                                                                throws BaseTeamsException
    {
        log.trace("::processAsset()");
        LockFailedData data = validateUserCanUnlockContent(asset, session);
        if(data != null) 
        {
            log.debug("Asset failed business rules validation for locking");
            // A broken rule throws instead of returning a failed result, so one asset stops
            // processing here.
            throw new LockException(data);
        }
        unlockAssetContent(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
	@Override
	protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
		// Update all metadata only when a container update is involved
		batchMDUpdateHandler.setUpdateAllMetadata(isContainerUpdateInvolved());
	}
}
