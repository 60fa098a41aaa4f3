/*
 * Sends creative review notification emails for nine fixed workflow events. The static block fills
 * the identifier set once, and getEventsListenedTo returns that same set object on every call.
 * processEvent builds a SendCreativeReviewNotificationEmailTask from the event and the context's
 * event configuration. It then executes the task with the context's task request and internal
 * security session.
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

public class CreativeReviewEventListener extends BaseEventListener
													implements EldanexEventListener 
{
	private static final Log log = LogFactory.getLog(CreativeReviewEventListener.class);

	
    private static final Set<TeamsIdentifier> _eventIdSet = 
                            new HashSet<TeamsIdentifier>(9,(float)1.0);    
    
    static {
    	_eventIdSet.add(WorkflowEvents.UPDATE_REVIEWER_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.START_REVIEW_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.UPDATE_REVIEW_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID);
    	_eventIdSet.add(WorkflowEvents.ALL_REVIEWER_TASKS_COMPLETED_EVENT_ID);
    	// Asset check-in also appears in AssetSubscriptionEventListener's set, so a single
    	// check-in event matches both listeners' sets.
    	_eventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
    	_eventIdSet.add(WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEW_EVENT_ID);
    }

	@Override
	public void processEvent(Event event, EventContext eventContext) throws
			BaseTeamsException
	{
		if (log.isDebugEnabled()){
			log.debug("Processing event "+event);
		}
		
		// A fresh task is made for each event, and a BaseTeamsException from execute is not caught
		// here but passes to the caller.
		SendCreativeReviewNotificationEmailTask sendCRNotificationEmailTask = new 
			SendCreativeReviewNotificationEmailTask(event, eventContext.getEventConfiguration());
		sendCRNotificationEmailTask.execute(
				eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());

	}

	@Override
	protected Set<TeamsIdentifier> getEventsListenedTo() {
		return _eventIdSet;
	}
}
