/*
 * Forwards a fixed group of ten events as messages on the local restart-job JMS queue. The events
 * are named for content staging, transformations, transcoding, export jobs, bulk-edit job
 * creation, content moves and task completion. Unlike the other listeners here, it keeps no static
 * set: getEventsListenedTo builds a new set on each call. processEvent turns each event into a map
 * and sends it as a single message.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;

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
public class RestartJobEventListener extends BaseEventListener
        implements EldanexEventListener {

    private static final Log log = LogFactory.getLog(RestartJobEventListener.class);

    @Override
    public void processEvent(Event event, EventContext eventContext) throws
        BaseTeamsException {
        log.trace(">>processEvent()");
        // An event with a null user id fails here with a NullPointerException before any message
        // is sent.
        Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX +
            "/jms/opentext/restart-job";
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                             destinationName, "", JmsUtil.buildMessageListForOneMessageMap(eventMap), true, true);
        log.trace("<<processEvent()");
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        // Because a new set is built on each call, a caller can change the returned set without
        // affecting later calls. The set starts with capacity 1 and grows as the ten identifiers
        // are added.
        Set<TeamsIdentifier> eventIdSet = new HashSet<TeamsIdentifier>(1, 1.0F);
        eventIdSet.add(WorkflowEvents.MANAGED_DIRECTORY_CONTENT_STAGED_WF);
        eventIdSet.add(EventConstants.ASSET_LEVEL_TRANSFORMATIONS_COMPLETE);
        eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_COMPLETED_WF);
        eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_FAILED_WF);
        eventIdSet.add(EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        eventIdSet.add(WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);
        eventIdSet.add(EventConstants.ASSET_CONTENT_MOVE_COMPLETED);
        eventIdSet.add(EventConstants.TASK_COMPLETED_EVENT_ID);
        eventIdSet.add(WorkflowEvents.TRANSCODE_CONTENT_TRANSFER_FAILED_WF);
        eventIdSet.add(WorkflowEvents.TRANSCODE_CONTENT_TRANSFER_COMPLETED_WF);
        return eventIdSet;
    }

}
