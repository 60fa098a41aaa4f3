/*
 * Releases asset (metadata) and content locks on assets chosen by an unlock criteria, building on
 * UpdateAssetsTask. The constructor turns the criteria into an explicit id list, a selection
 * context or bulk mode; in bulk mode processAllAssets passes the whole criteria to the storage
 * manager. For assets handled one at a time, assetsLoaded builds a map from the two
 * edit-permission names to the loaded ids that hold each permission. processAsset then checks that
 * the user may unlock, calls unlockAsset, which reads that map, and counts a success only if a
 * lock state actually changed.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Releases the locks on a series of assets in the system.
 */
public class ReleaseLocksAssetsTask extends UpdateAssetsTask
{        
    private static final Log  log                       = LogFactory.getLog(ReleaseLocksAssetsTask.class);
    /**
     * The specification of the assets whose locks will be released
     */
    private AssetUnlockCriteria assetUnlockCriteria = new AssetUnlockCriteria();
    /**
     * Copied from the criteria; when true, locks are released whoever holds them, and
     * canAssetBeUnlockedByUser accepts every asset.
     */
    private boolean canUnlockAssetsLockedbyOtherUser = false;
    /**
     * Keyed by the ContentEditPermission and MetaDataEditPermission names; each list holds the
     * loaded asset ids whose access control descriptor grants that permission, and both lists are
     * replaced on each assetsLoaded call.
     */
    private Map<String,List<AssetIdentifier>> mapOfListOfAssetIdsAgainstEditPermissions = new HashMap<String,List<AssetIdentifier>>();
     
    /**
     * Constructor taking the criteria that select the assets to unlock.
     */
    public ReleaseLocksAssetsTask(AssetUnlockCriteria assetUnlockCriteria)
    {        
        super();
        this.assetUnlockCriteria = assetUnlockCriteria;
        // With a null criteria, no selection is set and the override stays false;
        // validateRequestAndParameters then falls back to the base validation.
        if(assetUnlockCriteria != null) {        
            // Only one selection mode is set: ASSET_IDS supplies an explicit id list,
            // SELECTION_CONTEXT supplies a context, and any other criteria value switches the base
            // task to bulk processing.
            if (assetUnlockCriteria.getunlock_criteria().compareTo(AssetUnlockCriteria.UNLOCK_CRITIERIA.ASSET_IDS) ==0) {
        	super.setAssetIdList(assetUnlockCriteria.getAssetIdList());
            }
            else if (assetUnlockCriteria.getunlock_criteria().compareTo(AssetUnlockCriteria.UNLOCK_CRITIERIA.SELECTION_CONTEXT) ==0) {
        	super.setSelectionContext(assetUnlockCriteria.getSelectionContext());
            }
            else {
        	super.setBulkProcess(true);
            }
            this.canUnlockAssetsLockedbyOtherUser = assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers();
        }
    }
        
    /**
     * Unlocks the specified asset.
     */
    private void unlockAsset(AssetEntity asset, TeamsIdentifier userId, SecuritySession session)
    {
        log.debug("::unlockAsset()");
        Asset assetData = asset.getAsset();
        // With the override, only the lock states decide which locks are released. Without it,
        // each branch also requires the recorded holder of that lock to equal userId. In both
        // cases a lock is cleared only if the asset id is in the matching permission list;
        // otherwise an error is logged and that lock stays.
        if (canUnlockAssetsLockedbyOtherUser) {
            // When both locks are held, each is released on its own terms: an asset with only
            // MetaDataEditPermission ends with asset state NORMAL and content still LOCKED.
            if (assetData.getAssetState().equalsIgnoreCase("LOCKED")
        	    && assetData.getContentState().equalsIgnoreCase("LOCKED")) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.MetaDataEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setAssetState("NORMAL");
        	    // The releasing user and the current time are recorded as the latest change to the
        	    // lock state.
        	    assetData.setAssetLockStateUserId(userId);
        	    assetData.setAssetLockStateLastUpdateDate(new Date());
        	} else {
        	    log.error("Metadata lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Metadata' permission.");
        	}
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.ContentEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setContentState("NORMAL");
        	    assetData.setContentLockStateUserId(userId);
        	    assetData.setContentLockStateLastUpdateDate(new Date());
        	} else {
        	    log.error("Content lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Content' permission.");
        	}
            }
            else if (assetData.getAssetState().equalsIgnoreCase("LOCKED")) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.MetaDataEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setAssetState("NORMAL");
        	    assetData.setAssetLockStateUserId(userId);
        	    assetData.setAssetLockStateLastUpdateDate(new Date());
        	}
        	else{
        	    log.error("Metadata lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Metadata' permission.");
        	}
            }
            else if (assetData.getContentState().equalsIgnoreCase("LOCKED")) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.ContentEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setContentState("NORMAL");
        	    assetData.setContentLockStateUserId(userId);
        	    assetData.setContentLockStateLastUpdateDate(new Date());
        	}
        	else{
        	    log.error("Content lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Content' permission.");
        	}
            }
        }else {
            // Example: asset lock held by user A, content lock held by user B, and A unlocking.
            // This first test fails on the content holder, the next branch matches, and only the
            // asset lock is released.
            if (assetData.getAssetState().equalsIgnoreCase("LOCKED")
        	    && assetData.getContentState().equalsIgnoreCase("LOCKED")
        	    && assetData.getContentLockStateUserId().equalsId(userId)
        	    && assetData.getAssetLockStateUserId().equalsId(userId)) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.MetaDataEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setAssetState("NORMAL");
        	    assetData.setAssetLockStateUserId(userId);
        	    assetData.setAssetLockStateLastUpdateDate(new Date());
        	}else {
        	    log.error("Metadata lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Metadata' permission.");
        	}
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.ContentEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setContentState("NORMAL");
        	    assetData.setContentLockStateUserId(userId);
        	    assetData.setContentLockStateLastUpdateDate(new Date());
        	}else {
        	    log.error("Content lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Content' permission.");
        	}
            }
            else if (assetData.getAssetState().equalsIgnoreCase("LOCKED")
        	    && assetData.getAssetLockStateUserId().equalsId(userId)) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.MetaDataEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setAssetState("NORMAL");
        	    assetData.setAssetLockStateUserId(userId);
        	    assetData.setAssetLockStateLastUpdateDate(new Date());
        	}else {
        	    log.error("Metadata lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Metadata' permission.");
        	}
            }
            else if (assetData.getContentState().equalsIgnoreCase("LOCKED")
        	    && assetData.getContentLockStateUserId().equalsId(userId)) {
        	if (mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.ContentEditPermission")
        		.contains(assetData.getAssetId())) {
        	    assetData.setContentState("NORMAL");
        	    assetData.setContentLockStateUserId(userId);
        	    assetData.setContentLockStateLastUpdateDate(new Date());
        	}else {
        	    log.error("Content lock can't be released as asset Id : [" + assetData.getAssetId()
        		    + "] doesn't have 'Edit Content' permission.");
        	}
            }
        }
    }
    
    /**
     * Determines if the asset can be unlocked by validating that it is locked by the user
     * asking to unlock it, or that this user may unlock assets locked by others.
     * 
     *  @return - true if the asset can be unlocked by the user
     *            false otherwise.
     */
    private boolean canAssetBeUnlockedByUser(AssetEntity asset, SecuritySession session)
    {
        if (log.isDebugEnabled()) {
            log.debug("::canAssetBeUnlockedByUser()");
            log.debug("Asset=" + asset.getEntityId() + ",Locked?=" + asset.getAsset().isLocked()
        	    + ",Current lock holder=[" + asset.getAsset().getAssetLockStateUserId()
        	    + "],Lock attainee=[" + session.getUserId() + "]");
        }
        
        // True if the user holds either lock, the override flag is set, or the session is a system
        // administrator. An administrator without the override still needs to be the holder inside
        // unlockAsset, so otherwise no state changes and processAsset reports failure.
        if(AssetEntityUtil.isAssetContentLockedByUser(asset, session) || AssetEntityUtil.isAssetLockedByUser(asset, session)
        	|| this.canUnlockAssetsLockedbyOtherUser || session.isSystemAdministrator())  {
            return true;
        } else {
            //user is not authorized to unlock this asset
            if (!this.canUnlockAssetsLockedbyOtherUser && !session.isSystemAdministrator()) {

                if (log.isWarnEnabled()) {

                    // The warning names only the asset lock holder, even when the content lock is
                    // the one held by someone else.
                    StringBuffer buf = new StringBuffer("User ")
                        .append(session.getUserId())
                        .append(" attempted to unlock asset ")
                        .append(asset.getAsset().getAssetId())
                        .append(" but it is locked by ")
                        .append(asset.getAsset().getAssetLockStateUserId());
                    log.warn(buf.toString());
                }

                    return false;
            }

            return false;
        }
    }
    
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest taskRequest, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug("::processAsset()");
        // Check the sanity
        if(!canAssetBeUnlockedByUser(asset, session)) {
            log.debug("Asset failed business rules validation for unlocking");
            return AssetResult.FAILED_RESULT;
        }            
        Asset assetData = asset.getAsset();
        // States are captured before unlocking so that processAsset can detect whether unlockAsset
        // changed anything.
        String assetStateBefore = assetData.getAssetState();
        String contentStateBefore = assetData.getContentState();
        unlockAsset(asset, session.getUserId(), session);
        // FAILED_RESULT covers every case that leaves both states unchanged: a missing permission,
        // a lock held by someone else, or an asset that was not locked. Releasing even one lock
        // counts as success.
        if (assetStateBefore.equals(assetData.getAssetState())
                && contentStateBefore.equals(assetData.getContentState())) {
            log.debug("No lock could be released on the asset");
            return AssetResult.FAILED_RESULT;
        }
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    @Override
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
    {
        //update all metadata when a container (folder/volume) is involved
        batchMDUpdateHandler.setUpdateAllMetadata(isContainerUpdateInvolved());
    }
     
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
	    throws BaseTeamsException
    {
	// A non-null criteria skips the base validation entirely; only a null criteria runs it.
	if (assetUnlockCriteria == null) {
	    super.validateRequestAndParameters(taskRequest, securitySession);
	}
    }
    
    @Override
    protected BulkAssetResult processAllAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Bulk mode passes the criteria, session and storage context to the storage manager and
        // returns its combined result. This method calls none of this class's per-asset checks.
        return AssetEntityStorageManager.getInstance().releaseLockonAllAssets(
        	assetUnlockCriteria, session, request.getStorageContext());
    }
    
    @Override
    protected void validateAssetIsLockedByCurrentUser(AssetEntity asset,SecuritySession session) throws BaseTeamsException {
	log.debug("::validateAssetIsLockedByCurrentUser()");
        // Check to see if the asset is checked out or locked
        if ((!asset.getAsset().isCheckedOut() &&  !asset.getAsset().isLocked())) {                      
            //Asset is not in locked state.         
            StringBuilder buf= new StringBuilder("This operation requires asset (")
                .append(asset.getAsset().getAssetId())
                .append(")  to be locked .");
            log.info("Asset is not in locked state.");
                    
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131119",buf.toString());
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
     	    throw bte;
        }
    }
    
    /* Build map to store lists of assets against each type of permission required. This enables us to
     * avoid performing a query for each asset. 
     */
    @Override
    protected void assetsLoaded(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Base loading runs first; the loaded ids are then read back from the base class to fetch
        // all descriptors in one storage call rather than per asset.
        super.assetsLoaded(request, session);
   	// obtain the ids of the loaded assets
        AssetIdentifier[] assetIds = super.getAssetIds();
        
        // retrieve the AccessControlDescriptor of each asset
        AssetIdMap assetSecDescriptorMap = AssetEntityStorageManager
                .getInstance().getAssetSecDescriptorMap(assetIds, session,
                        request.getStorageContext());

        buildMapOfAssetIdsAgainstEditPermissions(assetIds, assetSecDescriptorMap);
    }
    
    private void buildMapOfAssetIdsAgainstEditPermissions(AssetIdentifier[] unfilteredIds, AssetIdMap assetSecDescriptorMap) {
        log.trace(">>buildFilteredIdSet()");

        // Both lists are created before the loop, so each key is present even if no asset
        // qualifies; an empty descriptor map yields two empty lists.
        mapOfListOfAssetIdsAgainstEditPermissions.put("text.securityPolicy.permission.ContentEditPermission",new ArrayList<AssetIdentifier>());
        mapOfListOfAssetIdsAgainstEditPermissions.put("text.securityPolicy.permission.MetaDataEditPermission",new ArrayList<AssetIdentifier>());
        // Only ids present in the descriptor map can enter the lists, so a loaded asset without a
        // descriptor counts here as holding neither permission.
        for (AssetIdentifier id:assetSecDescriptorMap.getAssetIds()) {
            AccessControlDescriptor acd = 
                (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(id);
            // The two checks are independent, so an id can end up in both lists, one or neither.
            if (acd.hasPermission("text.securityPolicy.permission.ContentEditPermission")) {
        	mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.ContentEditPermission").add(id);
            }
            if (acd.hasPermission("text.securityPolicy.permission.MetaDataEditPermission")) {
        	mapOfListOfAssetIdsAgainstEditPermissions.get("text.securityPolicy.permission.MetaDataEditPermission").add(id);
            }
        }
    }
}
