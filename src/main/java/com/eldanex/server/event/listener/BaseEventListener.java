package com.eldanex.server.event.listener;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;

import java.util.Set;

/**
 * Base class for event listener implementations. 
 */
public abstract class BaseEventListener implements EldanexEventListener
{
    /**
     * A listener whose getEventsListenedTo returns null matches no event instead of throwing.
     */
    public boolean isListeningToEvent(Event event, EventContext eventContext) 
    {
        Set<TeamsIdentifier> eventIdSet = getEventsListenedTo();
        return ( eventIdSet != null && eventIdSet.contains(event.getEventId()) );
    }
    
    /* Overridden by subclasses to return the event ids that they listen to */
    protected abstract  Set<TeamsIdentifier> getEventsListenedTo();
}
