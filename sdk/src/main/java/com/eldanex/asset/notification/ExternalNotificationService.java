package com.eldanex.asset.notification;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;

/**
 * A service outside the server that is told of events (delivery service, job callbacks, media
 * analysis); the event notification bean calls each configured one.
 */
public interface ExternalNotificationService
{
	/**
	 * Tells the service of the event.
	 */
	void notify(Event event) throws BaseTeamsException;
}
