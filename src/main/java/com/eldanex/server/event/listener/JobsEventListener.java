/*
 * Handles workflow activity start and completion. A started activity runs
 * JobEmailNotificationTask. A completed activity whose data carries JOB_INSTANCE_ID is rebroadcast
 * as a JMS message to the local message-broadcast destination. That message is the event map plus
 * destination name, message type, job id and the login name from MessageUserLoginName. A completed
 * event with no job id sends nothing.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.weldero.server.job.task.JobEmailNotificationTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class JobsEventListener extends BaseEventListener implements EldanexEventListener {

    private static final Log log = LogFactory.getLog(JobsEventListener.class);
    /**
     * Initial capacity 1 and load factor 1.0 only size the starting table; the set grows as the
     * two ids are added.
     */
    private static final Set<TeamsIdentifier> _eventIdSet = new HashSet<TeamsIdentifier>(1, 1.0f);
    static {
        _eventIdSet.add(WorkflowEvents.ACTIVITY_STARTED_WF);
        _eventIdSet.add(WorkflowEvents.ACTIVITY_COMPLETED_WF);
    }

    @Override
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug("Processing event. Event Id - [" + event.getEventId() + "], Object Id - [" + event.getObjectId() + "], Object Name - [" + event.getObjectName() + "] and Object Type - ["
                    + event.getObjectType() + "]");
        }

        if (event.getEventId().equalsId(WorkflowEvents.ACTIVITY_STARTED_WF)) {
            JobEmailNotificationTask notificationEmailTask = new JobEmailNotificationTask(event);
            notificationEmailTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
        } else if (event.getEventId().equalsId(WorkflowEvents.ACTIVITY_COMPLETED_WF)) {
            NameValue[] valueObjects = event.getData();
            String jobId = null;
            String loginName = null;

            // Reads every entry, so a repeated name overwrites the earlier value. loginName stays
            // null if MessageUserLoginName is absent, and that null is still put into the message
            // map.
            for (NameValue valObj : valueObjects) {
                if (valObj.getName().equals("JOB_INSTANCE_ID")) {
                    jobId = valObj.getValue();
                    log.trace("Received job completion event for the job:" + jobId);
                }
                if (valObj.getName().equals("MessageUserLoginName")) {
                    loginName = valObj.getValue();
                }
            }

            if (jobId != null) {
                log.info("Broadcasting job completion event for the job:" + jobId);
                // Overwrites or adds four keys on top of the generic event map, so listeners on
                // the broadcast topic can recognise the message and read the job id.
                Map<String, Object> messageMap = EventUtils.createEventMap(event, event.getUserId().asString());
                messageMap.put("DESTINATION_NAME", MessageConstants.TOPIC_NAME__ASSET_IMPORTER_JOB_COMPLETION);
                messageMap.put("MESSAGE_TYPE", "Start Processing of job completion event.");
                messageMap.put("JOB_INSTANCE_ID", jobId);
                messageMap.put("MessageUserLoginName", loginName);

                // Sends a one-message list through the XA connection factory, with
                // "MESSAGE_BROADCAST" as the third argument and both trailing flags true.
                JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                                     JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast",
                                     "MESSAGE_BROADCAST",
                                     JmsUtil.buildMessageListForOneMessageMap(messageMap),
                                     true,
                                     true);
            }
        }
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        return _eventIdSet;
    }

}
