/*
 * Forwards web-socket-related events over JMS. Each event is flattened by
 * EventUtils.createEventMap and sent as a single message to the local ws-event-notify destination
 * through the XA connection factory. The listened-to ids are gathered once at class load from five
 * WebSocketsConstants groups.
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
import com.weldero.mediamanager.sockets.WebSocketsConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes the messages to WebSocket Endpoints.
 */
public class WebSocketsEventListener extends BaseEventListener implements EldanexEventListener {

    private static final Log log = LogFactory.getLog(WebSocketsEventListener.class);
    /**
     * Capacity 1 with load factor 1.0 is only a starting size; the set grows as the groups are
     * added.
     */
    private static final Set<TeamsIdentifier> eventIdSet = new HashSet<TeamsIdentifier>(1, 1.0f);
    static {
        // The listened-to ids are the union of the five web socket event groups; duplicates across
        // groups collapse in the set.
        eventIdSet.addAll(WebSocketsConstants.ACTIVITY_EVENT_IDS);
        eventIdSet.addAll(WebSocketsConstants.FOLDER_EVENT_IDS);
        eventIdSet.addAll(WebSocketsConstants.DOWNLOAD_EVENT_IDS);
        eventIdSet.addAll(WebSocketsConstants.TASK_EVENT_IDS);
        eventIdSet.addAll(WebSocketsConstants.REVIEW_EVENT_IDS);
    }

    @Override
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug("Processing event. Event Id - [" + event.getEventId() + "], Object Id - [" + event.getObjectId() + "], Object Name - [" + event.getObjectName() + "] and Object Type - ["
                    + event.getObjectType() + "]");
        }

        // Unlike the other listeners here, this one checks the user id for null and then passes
        // null to createEventMap instead of calling asString.
        Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId() != null ? event.getUserId().asString() : null);
        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/ws-event-notify";
        // Compared with the job broadcast, this send passes an empty third argument and false for
        // the first trailing flag, while the second stays true.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                             destinationName,
                             "",
                             JmsUtil.buildMessageListForOneMessageMap(eventMap),
                             false,
                             true);
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        return eventIdSet;
    }

}
