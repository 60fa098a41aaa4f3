package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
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
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Task for undeleting assets
 */
public class UndeleteAssetsTask extends UpdateAssetsTask
{
    /**
     * Logger for this task; debug and trace output is guarded or cheap, so the undelete flow
     * itself does not depend on the log level.
     */
    private static final Log log = LogFactory.getLog(UndeleteAssetsTask.class);
   
    /**
     * Bulk undelete criteria used to qualify, select, etc assets to encapsulate.
     */
    private AssetUndeleteCriteria assetUndeleteCriteria = null;

    public UndeleteAssetsTask(AssetIdentifier id)
    {
        super(id);
    }
    
    public UndeleteAssetsTask(AssetIdentifier[] ids)
    {
        super(ids);
    }
    
    public UndeleteAssetsTask(AssetEntity[] assets)
    {
        super(assets);
    }
    
    public UndeleteAssetsTask(SelectionContext context)
    {
        super(context);
    }
    
    /**
     * Unlike the other constructors this one does not go through a super constructor; it only
     * hands the id list to setAssetIds.
     */
    public UndeleteAssetsTask(List<AssetIdentifier> assetIdList)
    {
        super.setAssetIds(assetIdList);
    }
    
    /**
     * UndeleteAssetsTask with which you can bulk undelete all filtered assets or
     * those asset ids in a particular selection context.
     * @param assetUndeleteCriteria The bulk undelete criteria indicating which assets of bulk undelete
     * task should undelete.
     */
    public UndeleteAssetsTask(AssetUndeleteCriteria assetUndeleteCriteria) {
        this.assetUndeleteCriteria = assetUndeleteCriteria;
        // A null criteria leaves the task with no ids, no selection context and no bulk flag, yet
        // the task still skips standard request validation because assetUndeleteCriteria stays
        // null only when the argument was null.
        if (assetUndeleteCriteria != null) {
            // Criteria are compared with compareTo(...) == 0, so ASSET_IDS and SELECTION_CONTEXT
            // route to the normal per-asset path and every other value switches to bulk
            // processing.
            if (assetUndeleteCriteria.getCriteria().compareTo(AssetUndeleteCriteria.UNDELETE_CRITIERIA.ASSET_IDS) == 0) {
                super.setAssetIdList(assetUndeleteCriteria.getAssetIdList());
            } else if (assetUndeleteCriteria.getCriteria().compareTo(AssetUndeleteCriteria.UNDELETE_CRITIERIA.SELECTION_CONTEXT) == 0) {
                super.setSelectionContext(assetUndeleteCriteria.getSelectionContext());
            } else {
            	//Any other criteria is processed as a bulk operation.
                super.setBulkProcess(true);
            }     
        }
    }

    /**
     * Checks that the asset is locked by the current user and is deleted.
     * @param asset The asset to undelete
     * @param session The current user's session
     * @throws BaseTeamsException if the asset cannot be undeleted
     */
    private void validateUserCanUndeleteAsset(AssetEntity asset, SecuritySession session)
                                                                    throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("::validateUserCanUndeleteAsset(" + asset.getEntityId() + ")");
        }
        
        // The lock check runs before the deleted check, so an asset that is neither locked by this
        // user nor deleted fails on the lock rule first.
        super.validateAssetIsLockedByCurrentUser(asset, session);
        
        // Check if the asset is not deleted or select deleted asset
        if (!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted())
        {
            log.debug("The asset is not deleted.");
            StringBuffer buf = new StringBuffer("The asset with id " ).append(asset.getAsset().getAssetId());
            buf.append(" is not deleted and cannot be undeleted.");
            // The failed asset id is attached to the exception so a bulk result can report which
            // unit could not be undeleted.
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131122", buf.toString());
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
            throw bte;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Event[] generateTeamsEvents(TaskRequest request, SecuritySession session, 
                                          BulkAssetResult result)
                                                                throws BaseTeamsException
    {
        log.trace(">>generateTeamsEvents()");

        Event[] events = null;

        // If all updates succeeded we can be quick and easy
        if (result.getResultCode() == 0)
        {
            AssetEntity[] assets = super.getAssets();
            events = new Event[assets.length];
            for (int i = 0; i < assets.length; i++)
            {
                events[i] = buildTeamsEventForUndeletedAsset(assets[i], session);
            }
        }
        else
        {
            // Partial success: only build events for the assets that succeeded
            if (result.getResultCode() == 1)
            {
                AssetEntity[] allAssets = super.getAssets();
                Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap(allAssets).asMap();
                List idList = result.getListOfSuccessfulAssetId();
                // The array is sized to the success list, for example 3 successes out of 5 assets
                // gives an array of 3.
                events = new Event[idList.size()];
                int idx = 0;
                for (Iterator ids = idList.iterator(); ids.hasNext();)
                {
                    AssetEntity asset = (AssetEntity) map.get(ids.next());
                    events[idx++] = buildTeamsEventForUndeletedAsset(asset, session);
                }
            }
        }
        log.trace("<<generateTeamsEvents()");
        return events;
    }

    /**
     * Build out a TEAMS event object for the given event
     * @param asset The undeleted asset to build the event for
     * @param session The current user's session
     * @return The TEAMS event for the undeleted asset
     */
    private Event buildTeamsEventForUndeletedAsset(AssetEntity asset, SecuritySession session)
    {
        log.trace(">>buildTeamsEventForUndeletedAsset()");

        // Build out the event
        Event event = null;
        // Containers are checked first because a ContainerEntity is also an AssetEntity and would
        // otherwise get the plain asset event.
        if (asset instanceof ContainerEntity)
        {
            event = new Event(EventConstants.EventContextType.WORKFLOW, 
                                11, 
                                WorkflowEvents.UNDELETE_CONTAINER_WF);
            event.setObjectType("CONTAINER");
        }
        else
        {
            event = new Event(EventConstants.EventContextType.WORKFLOW,
                                11,
                                WorkflowEvents.UNDELETE_ASSET_WF);
            event.setObjectType("ASSET");
        }
        event.setObjectName(asset.getAsset().getName());
        event.setObjectId(asset.getAsset().getAssetId().asString());

        // Name value data for event
        NameValue[] nameValues = new NameValue[1];
        // The event carries one name value pair, the id of the user who undeleted the asset.
        nameValues[0] = new NameValue("User Id", session.getUserId().asString());
        event.setData(nameValues);

        if (log.isDebugEnabled())
        {
            log.debug("Built event for asset " + asset.getAsset().getAssetId());
        }

        log.trace("<<buildTeamsEventForUndeletedAsset()");
        return event;
    }
    
    /**
     * Undelete the given asset by setting both its content state and its asset
     * state back to normal.
     * @param asset The asset to mark as undeleted
     * @param userId User performing the undelete
     */
    private void undeleteAsset(AssetEntity asset, TeamsIdentifier userId)
    {
        log.trace("::undeleteAsset()");
        Asset a = asset.getAsset();
        // Both content state and asset state are reset to NORMAL, which clears deleted and select
        // deleted marks as well as the asset lock state.
        a.setContentState("NORMAL");
        a.setContentStateUserId(userId);
        a.setContentStateLastUpdateDate(new Date());
        a.setAssetState("NORMAL");
        a.setAssetStateLastUpdateDate(new Date());   
        
        if (log.isInfoEnabled())
        {
            StringBuilder bldr = new StringBuilder(200);
            bldr.append("User ").append(userId).append(" undeleted asset ").append(a.getName());
            bldr.append(" with id ").append(a.getAssetId().asString());
            log.info(bldr.toString());
        }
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
        // Validation throws before any state is changed, so a rejected asset is left untouched.
        validateUserCanUndeleteAsset(asset, session);
        undeleteAsset(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
    }

    /**
     * Skips the standard request validation when the task was built from undelete criteria.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
                                                                                throws BaseTeamsException
    {
        // Tasks built from undelete criteria bypass the base request checks, including the bulk
        // case where no ids are set.
        if(this.assetUndeleteCriteria==null){
            super.validateRequestAndParameters(request, session);
        }    
    }


    @Override
    protected BulkAssetResult processAllAssets(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {     
        // In bulk mode the storage manager undeletes all qualifying assets itself, and
        // processAsset is not used.
        return AssetEntityStorageManager.getInstance().undeleteAllAssets(session, request.getStorageContext());
    }
    
    
}
