/*
 * Sends creative review notification emails for review lifecycle events. BaseEventListener tests
 * each event id against the six review ids held in the static set. For a match, processEvent
 * builds a SendCreativeReviewNotificationEmailTask from the event and the event configuration and
 * runs it under the context's task request and internal security session.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.creativereview.task.SendCreativeReviewNotificationEmailTask;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class CreativeReviewEventListener extends BaseEventListener implements EldanexEventListener
{
    private static final Log log = LogFactory.getLog( CreativeReviewEventListener.class );
    /**
     * Built once at class load and shared by all instances; getEventsListenedTo returns this same
     * set rather than a copy.
     */
    private static final Set<TeamsIdentifier> _eventIdSet;
    static {
        _eventIdSet = new HashSet<TeamsIdentifier>(6, 1.0f);
        _eventIdSet.add(WorkflowEvents.UPDATE_REVIEWER_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.START_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.UPDATE_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID);
    }

    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException 
    {
        if( log.isDebugEnabled() )
        {
            log.debug( "Processing event "+ event );
        }
        // The task gets the configuration when it is constructed but the request and session only
        // at execute, and all of them come from this event's context.
        SendCreativeReviewNotificationEmailTask job = new SendCreativeReviewNotificationEmailTask( event, 
                eventContext.getEventConfiguration() );
        job.execute( eventContext.getTaskRequest(), eventContext.getInternalSecuritySession() );
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo()
    {
        return _eventIdSet;
    }
}
