/*
 * Forwards each event this listener subscribes to as a single JMS message on a fixed queue name.
 * The subscription set is a fixed list of workflow and job-completion event IDs, plus any IDs
 * listed in the BPM/SERVER/AUTO_ROUTE_EVENT_IDS system setting.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import evsara.common.common.WorkflowEvents;

public class BPMRouteWorkItemEventListener extends BaseEventListener implements
		EldanexEventListener {

	@Override
	public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {

		//send a single message for a given event
		Map<String,Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
		JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, "java:global/jms/eldanex/bpm-route-activestep", "", 
				JmsUtil.buildMessageListForOneMessageMap(eventMap),
				true, true);//persistent, transactional
	}

	@Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        Set<TeamsIdentifier> _eventIdSet= new HashSet<TeamsIdentifier>(5,1.0f);
        _eventIdSet.add(WorkflowEvents.MANAGED_DIRECTORY_CONTENT_STAGED_WF);
        _eventIdSet.add(EventConstants.IMPORT_JOB_FINISHED_EVENT_ID);
        _eventIdSet.add(EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_COMPLETED_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_FAILED_WF);
        _eventIdSet.add(WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);
        _eventIdSet.add(EventConstants.ASSET_LEVEL_TRANSFORMATIONS_COMPLETE);
        _eventIdSet.add(EventConstants.ASSET_CONTENT_MOVE_COMPLETED);
        
        
        // The default of "" means a missing setting adds no custom IDs, the same as a blank one.
        String CUSTOM_EVENTS_IDS = SystemSettingTaskHelper.getSystemSetting(
        		"BPM", 
        		"SERVER",		
        		"AUTO_ROUTE_EVENT_IDS",
        		""
        	);
        
        if(CUSTOM_EVENTS_IDS!=null && CUSTOM_EVENTS_IDS.trim().length()>0){
        	// Items are not trimmed, so "A, B" yields "A" and " B". IDs repeating a fixed entry
        	// collapse in the set.
        	String [] customEvents = CUSTOM_EVENTS_IDS.split(",");
        	if(customEvents!=null){
        		for(String customEvent : customEvents){
        			 _eventIdSet.add(new TeamsIdentifier(customEvent));
        		}
        		
        	}
        }
        
        // The set is rebuilt on every call, so the system setting is read again each time.
        return _eventIdSet;
	}

}
