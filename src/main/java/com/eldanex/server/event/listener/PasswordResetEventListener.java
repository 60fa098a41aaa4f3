/*
 * Reacts only to the password-reset workflow event, because BaseEventListener matches the event id
 * against a one-element set. processEvent then runs a SendUserResetPasswordEmailTask, built from
 * the event and the event configuration, under the context's task request and internal security
 * session.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.user.task.SendUserResetPasswordEmailTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class PasswordResetEventListener extends BaseEventListener implements EldanexEventListener
{
    private static final Log log = LogFactory.getLog( PasswordResetEventListener.class );
    private static final Set<TeamsIdentifier> _eventIdSet;

    static {
        // Capacity 1 with load factor 1.0 holds the single id without resizing.
        _eventIdSet = new HashSet<TeamsIdentifier>(1, 1.0f);
        _eventIdSet.add(WorkflowEvents.PASSWORD_RESET_EVENT_ID);
    }
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException 
    {
        // The guard skips building the message string when debug logging is off.
        if( log.isDebugEnabled() )
        {
            log.debug( "Processing event "+ event );
        }
        SendUserResetPasswordEmailTask job = new SendUserResetPasswordEmailTask( event, 
                eventContext.getEventConfiguration() );
        job.execute( eventContext.getTaskRequest(), eventContext.getInternalSecuritySession() );

    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo()
    {
        return _eventIdSet;
    }
}
