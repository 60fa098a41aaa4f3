/*
 * Publishes events that show recent access to assets or folders as messages on the local
 * recent-access-track JMS queue, sent to a named message group. Which events count is read from
 * two comma-separated system settings, one for assets and one for folders, when the class is
 * initialised. The asset and container purge events are always added on top of those. The set is
 * built once and returned on every call, so a changed setting takes effect only when the class is
 * loaded again.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Publishes the content of the events it listens to as JMS queue messages.
 *
 */
public class RecentAccessTrackingListener extends BaseEventListener
        implements EldanexEventListener {
	
    private static final Log log = LogFactory.getLog(RecentAccessTrackingListener.class);
    
    private static final Set<TeamsIdentifier> eventIdSet = new HashSet<TeamsIdentifier>();
    
    /**
     * Set of events to codify
     */
    static {
    	String recentAccessAssetEventIdsString = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS",
    			"ASSET_EVENT_IDS_TO_TRACK_RECENT_ACCESS");
    	log.debug("Event ids for recently accessed assets - " + recentAccessAssetEventIdsString);
    	
    	// A missing setting leaves the array null and adds no identifiers. If both settings are
    	// missing, only the two purge events remain.
    	String[] recentAccessAssetEventIds = recentAccessAssetEventIdsString != null
    			? recentAccessAssetEventIdsString.split(",") : null;
    	Set<TeamsIdentifier> recentAccessAssetEventIdSet = new HashSet<TeamsIdentifier>();
    	
    	if(recentAccessAssetEventIds != null) {
        	// Pieces are used exactly as split, with no trimming and no empty check, so "A, B"
        	// yields the identifiers "A" and " B" with the space kept.
        	for(String recentAccessAssetEventId : recentAccessAssetEventIds) {
        		recentAccessAssetEventIdSet.add(
        			new TeamsIdentifier(recentAccessAssetEventId));
        	}
    	}

    	String recentAccessContainerEventIdsString = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS",
    			"FOLDER_EVENT_IDS_TO_TRACK_RECENT_ACCESS");
    	log.debug("Event ids for recently accessed folders - " + recentAccessContainerEventIdsString);

    	String[] recentAccessContainerEventIds = recentAccessContainerEventIdsString != null
    			? recentAccessContainerEventIdsString.split(",") : null;
    	Set<TeamsIdentifier> recentAccessContainerEventIdSet = new HashSet<TeamsIdentifier>();
    	
    	if(recentAccessContainerEventIds != null) {
    		for(String recentAccessContainerEventId : recentAccessContainerEventIds) {
    		
    			recentAccessContainerEventIdSet.add(
    				new TeamsIdentifier(recentAccessContainerEventId));
    		}
    	}
    	
    	// The two temporary sets are merged into the listener's set, and an identifier named in
    	// both settings appears only once.
    	eventIdSet.addAll(recentAccessAssetEventIdSet);
    	eventIdSet.addAll(recentAccessContainerEventIdSet);
    	
    	//purge events for assets and folders are always tracked
    	eventIdSet.add(WorkflowEvents.PURGE_ASSET_WF);
    	eventIdSet.add(WorkflowEvents.PURGE_CONTAINER_WF);

    }
    
	@Override
	public void processEvent(Event event, EventContext eventContext)
			throws BaseTeamsException {
		log.trace(">>>processEvent");
		// As in the other queue listeners, the event's user id is dereferenced, so a null user id
		// throws before anything is sent.
		Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
		String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX +
				"/jms/opentext/recent-access-track";
		// Unlike the other queue listeners here, this send uses sendMessagesToGroup with the fixed
		// group name "Recent-Access-Group".
		JmsUtil.sendMessagesToGroup(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "",
				JmsUtil.buildMessageListForOneMessageMap(eventMap), true, true, "Recent-Access-Group");
		log.trace("<<<processEvent");
	}



	@Override
	protected Set<TeamsIdentifier> getEventsListenedTo() {
		return eventIdSet;
	}
}
