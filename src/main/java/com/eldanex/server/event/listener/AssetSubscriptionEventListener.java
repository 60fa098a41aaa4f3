/*
 * Sends asset and container notifications for a fixed group of workflow events, minus any that a
 * system setting names to skip. A static block builds the identifier set once, when the class is
 * initialised, and getEventsListenedTo returns that same set object on every call. For each event,
 * processEvent wraps the event and the context's event configuration in a
 * LegacySendAssetNotificationTask. It then runs that task with the context's task request and
 * internal security session.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.workflow.legacy.task.LegacySendAssetNotificationTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class AssetSubscriptionEventListener extends BaseEventListener
													implements EldanexEventListener 
{
	private static final Log log = LogFactory.getLog(AssetSubscriptionEventListener.class);

	
    private static final Set<TeamsIdentifier> _eventIdSet = 
                            new HashSet<TeamsIdentifier>(5,(float)1.0);    
    
    static {
    	_eventIdSet.add(WorkflowEvents.SAVE_METADATA_CHANGES_WF);
    	_eventIdSet.add(WorkflowEvents.DELETE_ASSET_WF);
    	_eventIdSet.add(WorkflowEvents.UNDELETE_ASSET_WF);
    	_eventIdSet.add(WorkflowEvents.PURGE_ASSET_WF);
    	_eventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
    	_eventIdSet.add(WorkflowEvents.PROJECT_COMMENT_ADDED_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.COMMENT_ADDED_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.ADD_ASSETS_CONTAINER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.REMOVE_ASSETS_CONTAINER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.UNDELETE_CONTAINER_WF);
    	_eventIdSet.add(WorkflowEvents.PURGE_CONTAINER_WF);
		//remove events to skip notification from eventIdSet
		String skipEventIdsStr = 
				SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", 
						"SKIP_NOTIFICATION_FOR_EVENTS");	
		// The skip setting is read only once, here, so a later change to it leaves the set
		// untouched until the class is loaded again. When the setting is absent, all fourteen
		// events stay in the set.
		if(skipEventIdsStr != null){
			String[] skipEventIds =	skipEventIdsStr.split(",");
			
			if(skipEventIds != null){
				for(String eventId : skipEventIds){
					// String.split keeps empty pieces between commas, so "X,,Y" gives "X", "",
					// "Y", and this check drops the middle one. Pieces are trimmed before lookup,
					// so "X, Y" removes both X and Y. Names that are not in the set are ignored.
					if(StringUtils.isNotEmpty(eventId)){
						TeamsIdentifier teamsIdentifier = new TeamsIdentifier(eventId.trim());
						if(_eventIdSet.contains(teamsIdentifier)){
							_eventIdSet.remove(teamsIdentifier);
						}
					}
				}
			}
		}
    }

	@Override
	public void processEvent(Event event, EventContext eventContext) throws
			BaseTeamsException
	{
		if (log.isDebugEnabled()){
			log.debug("Processing event "+event);
		}
		
		// A new task is built for each event, and any BaseTeamsException from execute is not
		// caught here but passes to the caller.
		LegacySendAssetNotificationTask task = new LegacySendAssetNotificationTask(event, 
				eventContext.getEventConfiguration());
		task.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
		
	}

	@Override
	protected Set<TeamsIdentifier> getEventsListenedTo() {
		return _eventIdSet;
	}
}
