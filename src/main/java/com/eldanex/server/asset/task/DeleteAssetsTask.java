/*
 * Marks assets for deletion as an UpdateAssetsTask. For each asset, processAsset checks permission
 * and state, sets the content state, deletion user and date, and at once writes the change through
 * AssetEntityStorageManager. saveAssets is left empty because the writes happen there. A whole
 * video asset that is not yet deleted is marked together with its sub-clips and stored in one
 * update. When processing ends, generateTeamsEvents builds a delete event for each processed
 * asset, plus a content-only event for each sel-deleted one. The target state and the skip-deleted
 * flag are set through the constructors and used in both validation and marking.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Marks assets for deletion.
 */

public class DeleteAssetsTask extends UpdateAssetsTask {
    
    private static final Log		log = LogFactory.getLog (DeleteAssetsTask.class);
    /**
     * Target content state, "DELETED" by default. "SEL_DEL" also locks the asset and rejects
     * assets whose content type is null or NONE. The mark methods treat null as "DELETED". Any
     * other string passes validation, but the asset's content state is not written.
     */
    private String                  _contentState = "DELETED";
    /**
     * When true, an asset already marked deleted passes validation. processAsset then writes
     * nothing for it but still returns success.
     */
    private boolean                 _isSkipValidationForDeletedAsset = false;

    public DeleteAssetsTask (AssetIdentifier id) {
        super (id);
    }
    public DeleteAssetsTask (AssetIdentifier[] ids, boolean isSkipValidationForDeletedAsset) {
        super (ids);
        _isSkipValidationForDeletedAsset = isSkipValidationForDeletedAsset;
    }
    /**
     * Relies on the superclass no-argument constructor and then sets the id list.
     */
    public DeleteAssetsTask (List<AssetIdentifier> assetIdList) {
        super.setAssetIds (assetIdList);
    }
    public DeleteAssetsTask (List<AssetIdentifier> assetIdList, String contentState) {
        super.setAssetIds (assetIdList);
        _contentState = contentState;
        
    }
    public DeleteAssetsTask (AssetEntity[] assets) {
        super (assets);
    }
     public DeleteAssetsTask (AssetEntity[] assets, String contentState) {
        super (assets);
         _contentState = contentState;
    }    
    
    
    /**
     * Checks that the session user may delete the asset; throws a
     * <code>BaseTeamsException</code> otherwise.
     */
    private void validateUserCanDeleteAsset (AssetEntity assetEntity, SecuritySession session) 
            throws BaseTeamsException {
        
        // The checks run in a fixed order: delete permission, lock held by the current user,
        // checked out, already deleted, sel-deleted, then content type. The first one that fails
        // throws, carrying the asset id.
        if (log.isTraceEnabled())
            log.trace (">>validateUserCanDeleteAsset(" + assetEntity.getEntityId() + ")");
        Asset asset = assetEntity.getAsset();
        if (!asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.DeleteAssetPermission")) {
			log.debug ("No delete asset permission ");
			throw new BaseTeamsException("message.error.asset.delete.nopermission", "No delete asset permission", asset.getAssetId());
        }
        super.validateAssetIsLockedByCurrentUser (assetEntity, session);
        if (asset.isCheckedOut()) {
			log.debug ("Asset is checked out.");
			throw new BaseTeamsException("message.error.asset.delete.checkedout", "Cannot delete a checked out asset.", asset.getAssetId());
        }
        if (asset.isDeleted() && !_isSkipValidationForDeletedAsset) {
			log.debug ("Asset is Deleted");
			throw new BaseTeamsException("message.error.asset.delete.deleted", "Cannot delete a deleted asset.", asset.getAssetId());
        }
        if (asset.isSelectDeleted()) {
			log.debug ("Asset is sel-deleted.");
			throw new BaseTeamsException("message.error.asset.delete.seldeleted", "Cannot delete a sel-deleted  asset.", asset.getAssetId());
        }       
        // The empty branch means the check passes. It fails only when the target state is
        // "SEL_DEL" and the content type is null or "NONE" in any case. For example, content type
        // "none" with "SEL_DEL" throws, while the same asset with "DELETED" passes.
        if ((asset.getContentType()!=null  && !asset.getContentType().equalsIgnoreCase("NONE")) || 
                !"SEL_DEL".equals(_contentState)) {

        } else {
			log.debug ("Cannot delete an container  ");
			throw new BaseTeamsException("message.error.asset.delete.conatinerdeleted", "Cannot delete an container sel-deleted  asset.", asset.getAssetId());
        
        }
        log.trace ("<<validateUserCanDeleteAsset()");
    }
    /**
     * Runs the same checks as validateUserCanDeleteAsset, in the same order, except the
     * delete-permission check.
     */
    private void validateUserCanDeleteSubClip (AssetEntity assetEntity, SecuritySession session) 
            throws BaseTeamsException {
        
        if (log.isTraceEnabled())
            log.trace (">>validateUserCanDeleteSubClip(" + assetEntity.getEntityId() + ")");
        Asset asset = assetEntity.getAsset();
        super.validateAssetIsLockedByCurrentUser (assetEntity, session);
        if (asset.isCheckedOut()) {
			log.debug ("Asset is checked out.");
			throw new BaseTeamsException("message.error.asset.delete.checkedout", "Cannot delete a checked out asset.", asset.getAssetId());
        }
        if (asset.isDeleted() && !_isSkipValidationForDeletedAsset) {
			log.debug ("Asset is Deleted");
			throw new BaseTeamsException("message.error.asset.delete.deleted", "Cannot delete a deleted asset.", asset.getAssetId());
        }
        if (asset.isSelectDeleted()) {
			log.debug ("Asset is sel-deleted.");
			throw new BaseTeamsException("message.error.asset.delete.seldeleted", "Cannot delete a sel-deleted  asset.", asset.getAssetId());
        }       
        if ((asset.getContentType()!=null  && !asset.getContentType().equalsIgnoreCase("NONE")) || 
                !_contentState.equals("SEL_DEL")) {

        } else {
			log.debug ("Cannot delete an container  ");
			throw new BaseTeamsException("message.error.asset.delete.conatinerdeleted", "Cannot delete an container sel-deleted  asset.", asset.getAssetId());
        
        }
        
        log.trace ("<<validateUserCanDeleteAsset()");
    }
    /**
     * Generate Teams events for deleting assets based on the task result.
     * 
     * If the task is not successful for all assets, then generate events for any 
     * assets that were successfully deleted.
     */
    @Override
    protected Event[] generateTeamsEvents (TaskRequest request, SecuritySession session, BulkAssetResult result) throws BaseTeamsException {
        
        log.trace (">>generateTeamsEvents()");

        Event[] events = null;
        // Also collects content-only deletion events for sel-deleted assets.
        List<Event> teamsEventCollection = new ArrayList<Event>();
        // Code 0 builds events for every asset held by the task. Code 1 builds them only for ids
        // listed as successful. Any other code returns an empty array.
        if (result.getResultCode() == 0) {
            AssetEntity[] assets = super.getAssets();
            events = new Event[assets.length];
            for (int i=0; i<assets.length; i++) {
                events[i] = buildTeamsEventForDeletedAsset (assets[i], session);
                if (assets[i].getAsset().isSelectDeleted()) {
                    teamsEventCollection.add(buildTeamsEventForContentOnlyDeletedAsset(assets[i], session));

                }
            } 
        } else if (result.getResultCode() == 1 ){
            AssetEntity[] allAssets = super.getAssets();
            // Maps asset id to entity, so each successful id can be matched to its loaded entity.
            Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap (allAssets).asMap();
            List idList = result.getListOfSuccessfulAssetId();
            events = new Event[idList.size()];
            int idx = 0;
            for (Object id : idList) {
                // A successful id with no entity in the map yields a null, which
                // buildTeamsEventForDeletedAsset handles.
                AssetEntity asset = (AssetEntity) map.get (id);
                 events[idx++] = buildTeamsEventForDeletedAsset (asset, session);
                if (asset != null && asset.getAsset().isSelectDeleted()) {
                    teamsEventCollection.add(buildTeamsEventForContentOnlyDeletedAsset(asset, session));
                }
            }
        }
        // The content-only events were added first, so the returned array lists them ahead of the
        // delete events. For 2 assets with 1 sel-deleted, the array holds 3 events: the
        // content-only one, then both delete events.
        if ((events != null) && (events.length > 0)) {
            teamsEventCollection.addAll(Arrays.asList(events));
        }
        
        log.trace ("<<generateTeamsEvents()");
        
        return teamsEventCollection.toArray(new Event[teamsEventCollection.size()]);
    }
    private Event buildTeamsEventForDeletedAsset (AssetEntity asset, SecuritySession session) {
        
        log.trace (">>buildTeamsEventForDeletedAsset()");
        Event event = null;
        
        String eventType = null;
        // The data type is compared case-insensitively with the CONTAINER name. A container event
        // gets a message but no data, while every other event, including one for a null asset,
        // gets the user id as data.
        if (asset != null && 
        		UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(asset.getDataType())) {
            event = new Event(EventConstants.EventContextType.WORKFLOW, 3, WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
            eventType = "CONTAINER";
            event.setMessage("Container is deleted Successfully");
        }else{
            event = new Event(EventConstants.EventContextType.WORKFLOW, 3, WorkflowEvents.DELETE_ASSET_WF);
            eventType = "ASSET";
            
        NameValue[] nameValues = new NameValue[1];
        nameValues[0] = new NameValue("User Id",session.getUserId().asString());
        event.setData(nameValues);
        }
                
        if (log.isDebugEnabled() && asset != null)
            log.debug ("Built event for asset " + asset.getAsset().getAssetId());

        // With a null asset the event has no object id, name or type.
        if (asset != null)
            event.setObjectData(asset.getId(), asset.getAsset().getName(), eventType);

        log.trace ("<<buildTeamsEventForDeletedAsset()");

        return event;
    }
    
     /**
      * Needs a non-null asset. The code-1 path checks for null before calling this.
      */
     private Event buildTeamsEventForContentOnlyDeletedAsset (AssetEntity asset, SecuritySession session) {
        
        log.trace (">>buildTeamsEventForContentOnlyDeletedAsset()");
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 3, WorkflowEvents.CONTENT_ONLY_DELETED_ASSET_EVENT_ID);

        event.setObjectName(asset.getAsset().getName());
        event.setObjectId(asset.getAsset().getAssetId().asString());
        event.setObjectType("ASSET");
        event.setMessage("Asset were marked for content-only deletion");
        NameValue[] nameValues = new NameValue[1];
        nameValues[0] = new NameValue("User Id",session.getUserId().asString());
        event.setData(nameValues);

        if (log.isDebugEnabled())
            log.debug ("Built event for asset " + asset.getAsset().getAssetId());


        log.trace ("<<buildTeamsEventForContentOnlyDeletedAsset()");

        return event;
    }
    
    /**
     * Changes only the in-memory asset; processAsset persists it afterwards.
     */
    private void deleteAsset (AssetEntity asset, TeamsIdentifier userId) {
        
        log.trace ("::deleteAsset()");

        Asset a;
        a = asset.getAsset();
        
        // Null and "DELETED" both give content state "DELETED"; only "SEL_DEL" also locks the
        // asset, owned by userId.
        if (_contentState == null) {
            a.setContentState ("DELETED");
        } else if (_contentState.equals("DELETED")) {
            a.setContentState (_contentState);                
        } else if (_contentState.equals("SEL_DEL")){
            a.setContentState (_contentState);                
            a.setAssetState ("LOCKED");
            
            a.setAssetLockStateUserId (userId);
            a.setAssetLockStateLastUpdateDate (new Date());
        }
        
        a.setDeletionStateUserId (userId);
        a.setDeletionStateLastUpdateDate (new Date());
        if (log.isInfoEnabled()) {
            StringBuilder bldr = new StringBuilder (200);
            bldr.append ("User ")
                .append (userId)
                .append (" marked asset ")
                .append (a.getName())
                .append (" with id ")
                .append (a.getAssetId().asString())
                .append (" for deletion");
            log.info (bldr.toString());
        }            
    }
    
    /**
     * Marks the parent the same way as deleteAsset, then each sub-clip. It returns the parent
     * first, followed by the sub-clips. A failure while retrieving the sub-clips is rethrown as
     * "message.error.asset.delete.failed".
     */
    private AssetEntity[] deleteVideoAsset (AssetEntity asset, SecuritySession session, 
                                TaskRequest request) throws BaseTeamsException {
        
        log.trace (">>deleteVideoAsset()");

        TeamsIdentifier userId = session.getUserId();
        List<AssetEntity> assetsList = new ArrayList<>();
        try{            
            AssetEntity[] subClips = super.retrieveSubClipsForAsset (asset, session, request);
            Asset a = asset.getAsset();
            
            if (_contentState == null) {
                a.setContentState ("DELETED");
            } else if (_contentState.equals("DELETED")) {
                a.setContentState (_contentState);                
            } else if (_contentState.equals("SEL_DEL")){
                a.setContentState (_contentState);                
                a.setAssetState ("LOCKED");
                
                a.setAssetLockStateUserId (userId);
                a.setAssetLockStateLastUpdateDate (new Date());
            }
            
            a.setDeletionStateUserId (userId);
            a.setDeletionStateLastUpdateDate (new Date());
            
            assetsList.add(asset);
            
            if( subClips != null && subClips.length > 0){
                for( AssetEntity subclip : subClips){
                    // For null, "DELETED" and "SEL_DEL", a sub-clip becomes "DELETED", so only the
                    // parent keeps the sel-deleted state. For any other target state, the
                    // sub-clip's content state is left as it was.
                    if (_contentState == null || _contentState.equals("DELETED")) {
                        subclip.getAsset().setContentState ("DELETED");
                    } else if (_contentState.equals("SEL_DEL")){
                        // sub clips are always fully deleted
                        subclip.getAsset().setContentState ("DELETED");
                    }            
                    // Sub-clips are locked whatever the target state. The parent is locked only
                    // for "SEL_DEL".
                    subclip.getAsset().setAssetState ("LOCKED");

                    subclip.getAsset().setAssetLockStateUserId (userId);
                    subclip.getAsset().setAssetLockStateLastUpdateDate (new Date());

                    subclip.getAsset().setDeletionStateUserId (userId);
                    subclip.getAsset().setDeletionStateLastUpdateDate (new Date());  
                    
                    assetsList.add(subclip);
                }
            }else{
                log.trace ("No sub clips available for video asset : " + asset.getAsset().getAssetId());
            }
        }catch (BaseTeamsException e) {
            log.error ("Error occured while marking video asset '" + asset.getAsset().getAssetId() + "'and its subclips for deletion.");
            throw new BaseTeamsException("message.error.asset.delete.failed", e.getDebugMessage(), e);
        }
        if (log.isInfoEnabled()) {
            StringBuilder bldr = new StringBuilder (200);
            bldr.append ("User ")
                .append (userId)
                .append (" marked asset ")
                .append (asset.getName())
                .append (" with id ")
                .append (asset.getAsset().getAssetId().asString())
                .append (" for deletion. If subclips available, then subclips are also marked for deletion");
            log.info (bldr.toString());
        }            
  
        log.trace ("<<deleteVideoAsset()");
        return  assetsList.toArray(new AssetEntity[assetsList.size()]);
    }
    
    @Override
    protected AssetResult processAsset (AssetEntity asset, TaskRequest request, 
            SecuritySession session) throws BaseTeamsException {
        
        log.trace ("::processAsset()");
        validateUserCanDeleteAsset (asset, session);
        // Routes on the entity's content type "VIDEO" and the asset's subtype "WHOLE" (both
        // case-insensitive) for assets not yet deleted. An asset already deleted reaches this
        // point only when the skip flag is set. It is then neither marked nor written, yet success
        // is still returned.
        if (!asset.getAsset().isDeleted() && "VIDEO".equalsIgnoreCase(asset.getContentType()) && 
                "WHOLE".equalsIgnoreCase(asset.getAsset().getContentSubType())) {
            
            //Mark video asset and its sub clips
            AssetEntity[] assets = deleteVideoAsset(asset, session, request);
            try {
                // The parent and its sub-clips are stored in one update call.
                AssetEntityStorageManager.getInstance().updateAssets (assets, request.getStorageContext(), session);
            }catch (BaseTeamsException e) {
                for(int i=0; i<assets.length; i++){
                    // On failure, only the in-memory content state is set back to "NORMAL", for
                    // every entity in the batch. Lock and deletion fields keep the values just
                    // set, and the error is rethrown.
                    assets[i].getAsset().setContentState ("NORMAL");
                }
				throw new BaseTeamsException("message.error.asset.delete.failed", e.getDebugMessage(), e);
            }
        } else if (!asset.getAsset().isDeleted()) {
            //Mark asset
            deleteAsset (asset, session.getUserId());
            try {
                AssetEntityStorageManager.getInstance().updateAssets (new AssetEntity[] {asset}, request.getStorageContext(), session);
            }catch (BaseTeamsException e) {
				asset.getAsset().setContentState ("NORMAL");
				throw new BaseTeamsException("message.error.asset.delete.failed", e.getDebugMessage(), e);
            }
        }
        return (AssetResult.SUCCESSFUL_RESULT);        
    }
    
    /**
     * Left empty because processAsset has already stored each marked asset.
     */
    @Override
    protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException{}
}
