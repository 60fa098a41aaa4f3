/*
 * Publishes each matching event as one message on the local event-notify JMS queue. The matched
 * identifiers start as a fixed list of asset, container, link, copy, review and authentication
 * events. At run time the event identifiers of all stored analytics events are added to that list.
 * The addition happens lazily inside isListeningToEvent, and the volatile flag stops further
 * lookups once one has succeeded. Because the set can grow while other threads read it, it is
 * backed by a ConcurrentHashMap.
 */
package com.eldanex.server.event.listener;

import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.analytics.entity.AnalyticsEventStorageManager;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Publishes the content of the events it listens to as JMS queue messages.
 *
 */
public class EventNotificationListener extends BaseEventListener
        implements EldanexEventListener {

    private static final Log log = LogFactory.getLog(EventNotificationListener.class);

    /**
     * The set is shared by all instances and returned directly from getEventsListenedTo, so
     * analytics identifiers added later are seen by every reader of the set.
     */
    private static final Set<TeamsIdentifier> _eventIdSet;

    /**
     * The flag is set to true only after a successful retrieval. It stays false after a failure,
     * so the lookup is tried again on the next call.
     */
    private static volatile boolean _analyticsInit = false;

    /**
     * Set of events to codify
     */
    static {
        //Create and populate a set of Event Identifiers to listen to
        _eventIdSet = Collections.newSetFromMap(new ConcurrentHashMap<TeamsIdentifier, Boolean>());
        _eventIdSet.add(WorkflowEvents.ADD_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.DELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.PURGE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
        //start: Asset related events
        _eventIdSet.add(WorkflowEvents.SAVE_METADATA_CHANGES_WF);
        _eventIdSet.add(WorkflowEvents.SAVE_ASSET_SECURITYPOLICY_CHANGES_WF);
        _eventIdSet.add(WorkflowEvents.SAVE_ASSET_CATEGORY_CHANGES_WF);
        _eventIdSet.add(WorkflowEvents.UNDELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
        _eventIdSet.add(WorkflowEvents.CHECKOUT_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.PREVIEW_ASSET_WF);
        //end: Asset related events

        //start: Container related events

        _eventIdSet.add(WorkflowEvents.CREATE_CONTAINER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.PURGE_CONTAINER_WF);
        _eventIdSet.add(WorkflowEvents.UNDELETE_CONTAINER_WF);

        _eventIdSet.add(WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ADD_ASSETS_CONTAINER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REMOVE_ASSETS_CONTAINER_EVENT_ID);
        //end: Container related events

        //start: asset link and Copy Asset events
        _eventIdSet.add(WorkflowEvents.ADD_LINK_WF);
        _eventIdSet.add(WorkflowEvents.REMOVE_LINK_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_COPIED_EVENT_ID);
        //end: asset link and Copy Asset events

        //start: Creative review events
        _eventIdSet.add(WorkflowEvents.CREATE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.START_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COMPLETE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.DECLINE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.DELETE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.CLOSE_REVIEW_EVENT_ID);

        //start: Review events
        _eventIdSet.add(WorkflowEvents.UPDATE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REMOVE_ASSETS_FROM_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REMOVE_USER_FROM_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.UPDATE_REVIEWER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REVIEW_ASSETS_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.UPDATE_APPROVAL_STATE_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.SET_APPROVAL_STATE_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID);
        //end: Review events
        //end: Creative review events

        _eventIdSet.add(new TeamsIdentifier("50005"));
        _eventIdSet.add(new TeamsIdentifier("50006"));
        _eventIdSet.add(new TeamsIdentifier("50007"));
        _eventIdSet.add(new TeamsIdentifier("50008"));
        _eventIdSet.add(new TeamsIdentifier("50009"));
        _eventIdSet.add(new TeamsIdentifier("50010"));

        //start: authentication
        _eventIdSet.add(WorkflowEvents.USER_LOGIN_WF);
        _eventIdSet.add(WorkflowEvents.LOGOUT_EVENT_ID);
        //end:   authentication
        
    }

    @Override
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {
        log.trace(">>>processEvent");
        // The event's user id is dereferenced here, so an event with a null user id throws a
        // NullPointerException before anything is sent.
        Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX +
            "/jms/opentext/event-notify";
        // The event map is wrapped as a one-message list and sent through the XA connection
        // factory.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                             destinationName, "", JmsUtil.buildMessageListForOneMessageMap(eventMap), true, true);
        log.trace("<<<processEvent");
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        return _eventIdSet;
    }

    @Override
    public boolean isListeningToEvent(Event event, EventContext eventContext) {
        // The analytics identifiers are loaded before the base check runs, so on the first call an
        // event known only as an analytics event can already match.
        if (!_analyticsInit) {
            // This check is not synchronized; two threads can both load and both add to the
            // shared concurrent set, which tolerates concurrent adds and reads.
            addAnalyticsEvents(eventContext);
        }
        return super.isListeningToEvent(event, eventContext);
    }

    private void addAnalyticsEvents(EventContext eventContext) {
        try {
            List<AnalyticsEvent> eventList =
                AnalyticsEventStorageManager.getInstance().retrieveAll(eventContext.getTaskRequest().getStorageContext());
            for (AnalyticsEvent cfgEvent : eventList) {
                _eventIdSet.add(cfgEvent.getEventId());
            }
            // This line is reached only when retrieveAll returned without throwing, so the flag
            // marks a completed load.
            _analyticsInit = true;
        }
        catch (BaseTeamsException bte) {
            // A failed lookup is logged and swallowed. The caller still gets an answer from the
            // fixed set, and the next call tries the lookup again.
            log.warn("Unable to look up Analytics Events : ", bte);
        }
    }
}
