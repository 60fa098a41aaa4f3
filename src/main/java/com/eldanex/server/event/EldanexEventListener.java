package com.eldanex.server.event;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;

/**
 * Eldanex event listener interface. Eldanex event listeners must
 * implement this interface to receive notification of Eldanex Events.
 *
 */
public interface EldanexEventListener {

	/**
	 * Process an event. Implementers should check with
	 * {@link #isListeningToEvent(Event, EventContext)} to ensure the
	 * event is something the listener is interested in.
	 * @param event The event to process.
	 * @param eventContext Event context for storing state across event callbacks.
	 * @throws BaseTeamsException Exceptions that occur during event processing.
	 */
	public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException;
	
	/**
	 * Determines if the listener is interested in listening to this event.
	 * @param event The event in question.
	 * @param eventContext Event context for storing state across event callbacks.
	 * @return True if interested.
	 */
	public boolean isListeningToEvent(Event event, EventContext eventContext);
}
