/*
 * Sends notifications for collection and asset workflow events, and on asset check-in first points
 * the original asset's collections at the newly checked-in version. A static block builds the set
 * of event ids that getEventsListenedTo returns. It then removes any ids listed in a
 * comma-separated system setting, so those ids drop out of the listened-to set. processEvent may
 * run the version-update task, then builds one LegacySendAssetNotificationTask whose three boolean
 * flags are chosen by event group. Both tasks run with the context's task request and internal
 * security session.
 */
package com.eldanex.server.event.listener;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.workflow.legacy.task.LegacySendAssetNotificationTask;
import com.weldero.server.collection.task.UpdateLatestVersionAssetToCollectionTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * An listener that sends notifications to subscribed users when assets are added/removed from collections. Also handles the versioning of assets in collections.
 */
public class CollectionSubscriptionEventListener extends BaseEventListener implements EldanexEventListener {

    private static final Log log = LogFactory.getLog(CollectionSubscriptionEventListener.class);
    /**
     * Filled and then pruned by the static initializer when the class loads, so a changed
     * SKIP_NOTIFICATION_FOR_EVENTS setting only affects a freshly loaded class.
     */
    private static final Set<TeamsIdentifier> _eventIdSet = new HashSet<TeamsIdentifier>();
    static {
        _eventIdSet.add(WorkflowEvents.ADD_ASSETS_COLLECTION_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REMOVE_ASSETS_COLLECTION_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_PERMISSIONS_GRANTED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_PERMISSION_UPDATED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_PERMISSION_REVOKED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_PERMISSION_CHANGED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_PROMOTED_USERS_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COLLECTION_DEMOTED_USERS_EVENT_ID);
        
        _eventIdSet.add(WorkflowEvents.SAVE_METADATA_CHANGES_WF);
        _eventIdSet.add(WorkflowEvents.DELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.UNDELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.PURGE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
        _eventIdSet.add(WorkflowEvents.ATTACH_PREVIEW_WF);
        _eventIdSet.add(WorkflowEvents.ATTACH_CONTENT_WF);
        _eventIdSet.add(WorkflowEvents.REMOVE_LINK_WF);

        //check if system setting that allows to skip certain events. For these events no notification will be sent.
        String skipEventIdsStr = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", "SKIP_NOTIFICATION_FOR_EVENTS");
        // The setting may be absent, leaving every id above in place. For example, "X, Y" splits
        // into "X" and " Y", and trim turns the second piece into "Y". Empty pieces produced by
        // ",," are skipped by isNotEmpty.
        if(skipEventIdsStr!=null){
            String[] skipEventIds = skipEventIdsStr.split(",");
            if(skipEventIds!=null){
                for(String eventId:skipEventIds){
                    if(StringUtils.isNotEmpty(eventId)){
                        TeamsIdentifier teamsIdentifier = new TeamsIdentifier(eventId.trim());
                        // Matching uses the set's equality on TeamsIdentifier. An id in the
                        // setting that matches nothing in the set leaves the set unchanged.
                        if(_eventIdSet.contains(teamsIdentifier)){
                            _eventIdSet.remove(teamsIdentifier);
                        }
                    }
                }
            }
        }
    }
    
  
    @Override
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {
        if(log.isDebugEnabled()){
            log.debug("Processing event "+event);
        }
        
        // The check-in work comes before the notification below and does not replace it, so a
        // check-in event also gets a notification task.
        if(event.getEventId().equalsId(WorkflowEvents.ASSET_CHECKIN_WF)){
            //for asset checkin events, look for the LOGICAL_UOI_ID captured in the event data.
            //if found, the collections of the original asset are updated with the latest asset id.
            NameValue[] eventData = event.getData();
            String latestUoiAssetId = null;
            String originalAssetId = null;
            if(eventData!=null) {
                // Scans every data entry, so if LOGICAL_UOI_ID appears more than once the last
                // value wins. Null data or a missing key leaves originalAssetId null.
                for(int i=0;i<eventData.length;i++) {
                    if("LOGICAL_UOI_ID".equals(eventData[i].getName())) {
                        originalAssetId = eventData[i].getValue();
                    }
                }
            }
            //the checked-in asset is the latest version
            latestUoiAssetId = event.getObjectId();
            // Both ids are required. Without LOGICAL_UOI_ID in the event data, no collection is
            // updated.
            if(originalAssetId!=null && latestUoiAssetId!=null) {
                //run a task to associate the latest asset Id to the collections associated to the original asset
                UpdateLatestVersionAssetToCollectionTask task = new UpdateLatestVersionAssetToCollectionTask(new TeamsIdentifier(originalAssetId), new AssetIdentifier(latestUoiAssetId));
                task.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
            }
        }
       
        
        LegacySendAssetNotificationTask task = null;
                
        // Exactly one of the three flags is true per branch. Add/remove-asset events pass (true,
        // false, false).
        if(event.getEventId().equalsId(WorkflowEvents.ADD_ASSETS_COLLECTION_EVENT_ID) || event.getEventId().equalsId(WorkflowEvents.REMOVE_ASSETS_COLLECTION_EVENT_ID)){
            task = new LegacySendAssetNotificationTask(event, eventContext.getEventConfiguration(), true, false, false);
            
        } else if(event.getEventId().equalsId(WorkflowEvents.COLLECTION_PERMISSIONS_GRANTED_EVENT_ID) ||
                  event.getEventId().equalsId(WorkflowEvents.COLLECTION_PERMISSION_REVOKED_EVENT_ID) ||
                  event.getEventId().equalsId(WorkflowEvents.COLLECTION_PERMISSION_CHANGED_EVENT_ID) ||
                  event.getEventId().equalsId(WorkflowEvents.COLLECTION_PROMOTED_USERS_EVENT_ID) ||
                  event.getEventId().equalsId(WorkflowEvents.COLLECTION_DEMOTED_USERS_EVENT_ID) ||
                  event.getEventId().equalsId(WorkflowEvents.COLLECTION_PERMISSION_UPDATED_EVENT_ID)){
            
            // Permission grant, update, revoke and change events, and promote and demote events,
            // pass (false, false, true).
            task = new LegacySendAssetNotificationTask(event, eventContext.getEventConfiguration(), false, false, true);
            
        } else {
            // Every other listened-to id lands here and passes (false, true, false), including
            // metadata save, delete, undelete, purge, check-in, preview, content and link events.
            task = new LegacySendAssetNotificationTask(event, eventContext.getEventConfiguration(), false, true, false);
            
        }
        
        // Reached for every event this method gets, so each processed event runs exactly one
        // notification task.
        task.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
       
        
    }

   
    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        return _eventIdSet;
    }

}
