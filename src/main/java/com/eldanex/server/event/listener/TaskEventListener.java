/*
 * Sends a task email notification for task started, updated and completed events. processEvent
 * does not look at the event id: any event it receives is wrapped in a TaskEmailNotificationTask.
 * That task is then executed with the context's task request and internal security session, so
 * routing depends on the ids returned by getEventsListenedTo.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.weldero.server.job.task.TaskEmailNotificationTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskEventListener extends BaseEventListener implements EldanexEventListener
{
	
	private static final Log log = LogFactory.getLog(TaskEventListener.class);
	
	static private final Set<TeamsIdentifier> _eventIdSet;

	static
	{
		_eventIdSet = new HashSet<TeamsIdentifier>(3);
		_eventIdSet.add(EventConstants.TASK_STARTED_EVENT_ID);
		_eventIdSet.add(EventConstants.TASK_UPDATED_EVENT_ID);
		_eventIdSet.add(EventConstants.TASK_COMPLETED_EVENT_ID);
	}

	@Override
	public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Processing event " + event);
		}
		
		TaskEmailNotificationTask notificationEmailTask = new TaskEmailNotificationTask(event);
		notificationEmailTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
	}

	@Override
	protected Set<TeamsIdentifier> getEventsListenedTo()
	{
		// Returns the shared static set itself rather than a copy, so a caller that modifies it
		// changes what this listener reports for every instance.
		return _eventIdSet;
	}
}
