/*
 * Marks assets for deletion as a bulk update task: processAsset validates each asset in
 * validateUserCanDeleteAsset, stamps a content state through deleteAsset and stores that single
 * asset at once, so saveAssets has nothing left to do. The _contentState chosen at construction
 * selects full deletion (DELETED, the default) or content-only deletion (SEL_DEL, which also locks
 * the asset). Once the bulk result is known, generateTeamsEvents turns the processed assets into
 * workflow events: one per deleted asset, plus one for each content-only deletion.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class DeleteAssetsTask extends UpdateAssetsTask
{
    private static final Log log       = LogFactory.getLog(DeleteAssetsTask.class);
    /**
     * Target content state written by deleteAsset; constructors without a state argument keep
     * DELETED, and SEL_DEL selects content-only deletion.
     */
    private String           _contentState = "DELETED";
    /**
     * When true, an asset already marked deleted passes validation and processAsset then returns
     * success without touching it; only the id-array constructor sets it.
     */
    private boolean _isSkipValidationForDeletedAsset=false;

    public DeleteAssetsTask(AssetIdentifier id)
    {
        super(id);
    }

    public DeleteAssetsTask(AssetIdentifier[] ids, boolean isSkipValidationForDeletedAsset)
    {
        super(ids);
        this._isSkipValidationForDeletedAsset=isSkipValidationForDeletedAsset;
    }


    /**
     * Ids go in through setAssetIds after the implicit no-argument superclass constructor, unlike
     * the array constructors, which pass them to super.
     */
    public DeleteAssetsTask(List<AssetIdentifier> assetIdList)
    {
        super.setAssetIds(assetIdList);
    }

    public DeleteAssetsTask(List<AssetIdentifier> assetIdList, String contentState)
    {
        super.setAssetIds(assetIdList);
        this._contentState = contentState;
    }

    public DeleteAssetsTask(AssetEntity[] assets)
    {
        super(assets);
    }
    
    public DeleteAssetsTask(AssetEntity[] assets, String contentState)
    {
        super(assets);
        this._contentState = contentState;
    }
    
    /**
     * Checks run in a fixed order, and the first failure throws a BaseTeamsException carrying its
     * message key and the asset id: delete permission, the superclass lock check, checked out,
     * already deleted (unless skipped), select-deleted, and a container asked for SEL_DEL.
     */
    private void validateUserCanDeleteAsset(AssetEntity assetEntity,
                                            SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
            log.trace(">>validateUserCanDeleteAsset(" + assetEntity.getEntityId() + ")");

        Asset asset = assetEntity.getAsset();

        if (!asset
            .getAccessControlDescriptor()
            .hasPermission("text.securityPolicy.permission.DeleteAssetPermission"))
        {
            log.debug("No delete asset permission ");

            throw new BaseTeamsException("message.error.asset.delete.nopermission",
                                         "No delete asset permission",
                                         asset.getAssetId());

        }

        super.validateAssetIsLockedByCurrentUser(assetEntity, session);

        if (asset.isCheckedOut())
        {
            log.debug("Asset is checked out.");

            throw new BaseTeamsException("message.error.asset.delete.checkedout",
                                         "Cannot delete a checked out asset.",
                                         asset.getAssetId());
        }

        // An already deleted asset is rejected only when the skip flag is off; with it on,
        // processAsset sees isDeleted and stores nothing.
        if(asset.isDeleted() && !_isSkipValidationForDeletedAsset)
        {
            log.debug("Asset is Deleted");

            throw new BaseTeamsException("message.error.asset.delete.deleted",
                                         "Cannot delete a deleted asset.",
                                         asset.getAssetId());
        }
        
        if (asset.isSelectDeleted())
        {
            log.debug("Asset is sel-deleted.");

            throw new BaseTeamsException("message.error.asset.delete.seldeleted",
                                         "Cannot delete a sel-deleted  asset.",
                                         asset.getAssetId());
        }

        // Assets without content (containers) cannot be marked for content-only deletion
        if ((asset.getContentType() == null || asset.getContentType().equalsIgnoreCase("NONE"))
            && "SEL_DEL".equals(_contentState))
        {
            log.debug("Cannot delete an container  ");

            throw new BaseTeamsException("message.error.asset.delete.conatinerdeleted",
                                         "Cannot delete an container sel-deleted  asset.",
                                         asset.getAssetId());
        }

        if (log.isTraceEnabled())
            log.trace("<<validateUserCanDeleteAsset()");
    }
    
    
    /**
     * Result code 0 yields events for every asset the task holds; code 1 yields delete events only
     * for ids the result lists as successful; any other code yields an empty array.
     */
    @Override
    protected Event[] generateTeamsEvents(TaskRequest request,
                                          SecuritySession session,
                                          BulkAssetResult result)
        throws BaseTeamsException
    {
        log.trace(">>generateTeamsEvents()");
        Event[] events = null;
        // Content-only events are added here during the loop, and the delete events are appended
        // afterwards, so content-only events come first. Example: three assets, the second
        // select-deleted, give four events, the content-only one at index 0 followed by the three
        // delete events.
        List<Event> teamsEventCollection = new ArrayList<>();

        if (result.getResultCode() == 0)
        {

            AssetEntity[] assets = super.getAssets();
            events = new Event[assets.length];

            for (int i = 0; i < assets.length; i++)
            {
                events[i] = buildTeamsEventForDeletedAsset(assets[i], session);
                // Checked after processing, so it sees the SEL_DEL state deleteAsset may have
                // written.
                if (assets[i].getAsset().isSelectDeleted())
                {
                    teamsEventCollection.add(buildTeamsEventForContentOnlyDeletedAsset(assets[i], session));
                }
            }
        }
        else if (result.getResultCode() == 1)
        {

            AssetEntity[] allAssets = super.getAssets();
            // The id-to-entity map turns each successful id back into its entity; an id missing
            // from the map gives null, which buildTeamsEventForDeletedAsset handles.
            Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap(allAssets).asMap();
            List idList = result.getListOfSuccessfulAssetId();
            events = new Event[idList.size()];

            int idx = 0;
            for (Iterator ids = idList.iterator(); ids.hasNext();)
            {
                AssetEntity asset = (AssetEntity)map.get(ids.next());
                events[idx++] = buildTeamsEventForDeletedAsset(asset, session);
            }
        }

        if (events != null && events.length > 0)
        {
            teamsEventCollection.addAll(Arrays.asList(events));
        }

        log.trace("<<generateTeamsEvents()");
        return teamsEventCollection.toArray(new Event[teamsEventCollection
            .size()]);
    }
    
    
    /**
     * Containers, matched by data type ignoring case, get the container delete event with a
     * message; anything else, including a null asset, gets the asset delete event with the user id
     * as its one data pair.
     */
    private Event buildTeamsEventForDeletedAsset(AssetEntity asset,
                                                 SecuritySession session)
    {
        log.trace(">>buildTeamsEventForDeletedAsset()");
        Event event = null;
        String eventType = null;
        
        if(asset != null && UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(asset.getDataType()))
        {    
            event = new Event(EventConstants.EventContextType.WORKFLOW, 3,
                              WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
            eventType = "CONTAINER";
            event.setMessage("Container is deleted Successfully");
        }
        else
        { 
            event = new Event(EventConstants.EventContextType.WORKFLOW, 3,
                    WorkflowEvents.DELETE_ASSET_WF);
	        eventType = "ASSET";
	        NameValue[] nameValues = new NameValue[1];
	        nameValues[0] = new NameValue("User Id", session.getUserId().asString());
	        event.setData(nameValues);
        }

        if (log.isDebugEnabled() && asset != null)
            log.debug("Built event for asset " + asset.getAsset().getAssetId());

        // The id, name and type are set after the branch on every event that has an asset, so
        // both kinds carry the same object data.
        if (asset != null)
            event.setObjectData(asset.getId(), asset.getAsset().getName(), eventType);

        log.trace("<<buildTeamsEventForDeletedAsset()");
        return event;
    }
    
    /**
     * Used only for select-deleted assets in the code-0 path; its object id is the asset id
     * string, not the entity id that buildTeamsEventForDeletedAsset uses.
     */
    private Event buildTeamsEventForContentOnlyDeletedAsset(AssetEntity asset, SecuritySession session)
    {
        log.trace(">>buildTeamsEventForContentOnlyDeletedAsset()");
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 3,
                WorkflowEvents.CONTENT_ONLY_DELETED_ASSET_EVENT_ID);
        event.setObjectName(asset.getAsset().getName());
        event.setObjectId(asset.getAsset().getAssetId().asString());
        event.setObjectType("ASSET");
        event.setMessage("Asset were marked for content-only deletion");
        NameValue[] nameValues = new NameValue[1];
        nameValues[0] = new NameValue("User Id", session.getUserId().asString());
        event.setData(nameValues);
        if (log.isDebugEnabled())
            log.debug("Built event for asset " + asset.getAsset().getAssetId());
        log.trace("<<buildTeamsEventForContentOnlyDeletedAsset()");
        return event;

        
    }
    
    private void deleteAsset(AssetEntity asset, TeamsIdentifier userId)
    {
        log.trace("::deleteAsset()");
        Asset a = asset.getAsset();

        // A null state falls back to DELETED; SEL_DEL also sets the asset state to LOCKED. Any
        // other value leaves the content state as it was, yet the user id and date below are still
        // stamped.
        if(_contentState == null)
        {
          a.setContentState("DELETED");
        }
        else if(_contentState.equals("DELETED"))
        {
        	a.setContentState(_contentState);	
        }
        else if(_contentState.equals("SEL_DEL"))
        {        	
        	a.setContentState(_contentState);
        	a.setAssetState("LOCKED");
        }

        // These changes touch only the in-memory asset; processAsset stores it afterwards.
        a.setContentStateUserId(userId);
        a.setContentStateLastUpdateDate(new Date());

        if (log.isInfoEnabled())
        {
            StringBuilder bldr = new StringBuilder(200);
            bldr.append("User ").
                 append(userId).
                 append(" marked asset ").
                 append(a.getName()).
                 append(" with id ").
                 append(a.getAssetId().asString()).
                 append(" for deletion");
            log.info(bldr.toString());
        }
    }

    /**
     * Validation runs first; an already deleted asset (possible only with the skip flag) is
     * neither changed nor stored but still reports success.
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset,
                                       TaskRequest request,
                                       SecuritySession session)
        throws BaseTeamsException
    {
        log.trace("::processAsset()");

        validateUserCanDeleteAsset(asset, session);

        if(!asset.getAsset().isDeleted())
        {
            deleteAsset(asset, session.getUserId());
    
            try
            {
                AssetEntityStorageManager.getInstance().updateAssets(new AssetEntity[] {asset}, request.getStorageContext(), session);
            }
            catch(BaseTeamsException e)
            {
                // On a failed store, the in-memory content state is reset to NORMAL before the
                // error is rethrown under the delete-failed key with the original debug message
                // and cause.
                asset.getAsset().setContentState("NORMAL");
                throw new BaseTeamsException("message.error.asset.delete.failed", e.getDebugMessage(), e);
            }
        }
        return AssetResult.SUCCESSFUL_RESULT;
    }

    /**
     * Does nothing; each changed asset was already stored one at a time in processAsset.
     */
    @Override
    protected void saveAssets(AssetEntity[] assets,
                              TaskRequest request,
                              SecuritySession session)
        throws BaseTeamsException
    {
    }
    
    

}
