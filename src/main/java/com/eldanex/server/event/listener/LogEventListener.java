/*
 * Hands each event to a LogEventTask, which runs under the task request and internal security
 * session taken from the event context. The listener is active only when the configured legacy
 * logging destination is 2.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.event.task.LogEventTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogEventListener implements EldanexEventListener
{
    private static final Log log = LogFactory.getLog( LogEventListener.class );

    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException 
    {
        log.trace( ">>processEvent()" );

        LogEventTask logJob = new LogEventTask( event );
        // An exception from the task propagates to the caller and skips the exit trace below.
        logJob.execute( eventContext.getTaskRequest(), eventContext.getInternalSecuritySession() );

        log.trace( "<<processEvent()" );
    }

    /**
     * @see com.eldanex.server.event.EldanexEventListener#isListeningToEvent(com.eldanex.event.Event, 
     *          com.eldanex.server.event.EventContext)
     */
    public boolean isListeningToEvent(Event event, EventContext eventContext) 
    {
        // Destination 2 selects this task-based logging instead of file logging.
        return ( ( eventContext.getEventConfiguration().getLegacyLoggingDest() == 2 ) );
    }
}
