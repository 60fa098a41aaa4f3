/*
 * Turns review-job workflow events into notification emails, choosing the recipients from the
 * event id. Three static id sets are filled once when the class loads, and they map each id to the
 * job manager, the assignees, or both. processEvent tests the event against each set in turn. For
 * each match it builds the email task with the event and its configuration, then runs it with the
 * context's task request and internal security session. getEventsListenedTo reports the union of
 * the three sets, so the listener is registered for the ids it can route.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.reviewjob.task.SendReviewJobNotificationEmailToAssigneeTask;
import com.eldanex.server.reviewjob.task.SendReviewJobNotificationEmailToJobManagerTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class ReviewJobEventListener extends BaseEventListener implements EldanexEventListener{
	private static final Log log = LogFactory.getLog(ReviewJobEventListener.class);

	/**
	 * Ids whose events email only the job manager. The three static sets are not changed after the
	 * static block and are shared by every instance.
	 */
	static private final Set<TeamsIdentifier> reviewJobNotifyManagerEventIdSet;
	static private final Set<TeamsIdentifier> reviewJobNotifyAssigneeEventIdSet;
	static private final Set<TeamsIdentifier> reviewJobNotifyBothEventIdSet;

	static
	{
		// A capacity of 9 at load factor 1.0 becomes a 16-bucket table, which holds the nine ids
		// without a rehash. The assignee and both sets are sized the same way for six and three
		// ids.
		reviewJobNotifyManagerEventIdSet = new HashSet<TeamsIdentifier>(9, (float) 1.0);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.COMPLETE_REVIEWJOB_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.REVIEWJOB_ALL_TASK_COMPLETED_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.UPDATE_REVIEWJOB_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.ADD_ASSETS_TO_REVIEWJOB_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.ADD_PARTICIPANT_TO_REVIEWJOB_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.UPDATE_REVIEWJOB_PARTICIPANT_EVENT_ID);		
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.DECLINE_REVIEWJOBTASK_EVENT_ID);	
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.COMPLETE_REVIEWJOBTASK_EVENT_ID);
		reviewJobNotifyManagerEventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
		
		reviewJobNotifyAssigneeEventIdSet= new HashSet<TeamsIdentifier>(6,(float) 1.0);
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.REOPEN_REVIEWJOB_EVENT_ID);	
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.ADD_ASSETS_TO_REVIEWJOBTASK_EVENT_ID);
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.REOPEN_REVIEWJOBTASK_EVENT_ID);
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.REVIEWJOBTASK_NOTIFICATION_EVENT_ID);
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.ACTIVATE_REVIEWJOBTASK_EVENT_ID);
		reviewJobNotifyAssigneeEventIdSet.add(WorkflowEvents.CREATE_REVIEWJOBTASK_EVENT_ID);
		
		reviewJobNotifyBothEventIdSet = new HashSet<TeamsIdentifier>(3,(float) 1.0);
		reviewJobNotifyBothEventIdSet.add(WorkflowEvents.START_REVIEWJOB_EVENT_ID);
		reviewJobNotifyBothEventIdSet.add(WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID);
		reviewJobNotifyBothEventIdSet.add(WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEWJOBTASK_EVENT_ID);
	}
	
	
	/**
	 * True when the event id is in the manager-only set. The two helpers below do the same lookup
	 * against the assignee and both sets, relying on TeamsIdentifier equality and hashing.
	 */
	private boolean isNeedToNotifyManagerEvent(Event event)
	{
		if(reviewJobNotifyManagerEventIdSet !=null && reviewJobNotifyManagerEventIdSet.contains(event.getEventId()))
		{
			return true;
		}
		return false;
	}
	
	private boolean isNeedToNotifyAssigneeEvent(Event event)
	{
		if(reviewJobNotifyAssigneeEventIdSet!=null && reviewJobNotifyAssigneeEventIdSet.contains(event.getEventId()))
			return true;
		return false;
	}
	
	private boolean isNeedToNotifyAssgineeandManagerEvent(Event event)
	{
		if(reviewJobNotifyBothEventIdSet!=null && reviewJobNotifyBothEventIdSet.contains(event.getEventId()))
			return true;
		return false;
		
	}
	@Override
	public void processEvent(Event event, EventContext eventContext)
			throws BaseTeamsException {
		if (log.isDebugEnabled()) {
            log.debug("Processing event " + event);
        }
		
		// The three checks are separate ifs, not else-ifs. An id present in more than one set
		// would send every matching email, so the manager email could go out twice.
		if(isNeedToNotifyManagerEvent(event))
		{
			SendReviewJobNotificationEmailToJobManagerTask sendReviewJobNotificationEmailToJobManagerTask = new SendReviewJobNotificationEmailToJobManagerTask(event,eventContext.getEventConfiguration());
			sendReviewJobNotificationEmailToJobManagerTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
		}
		
		// For ids in the both set, the manager email runs first. If its task throws
		// BaseTeamsException, the assignee email for that event is not sent.
		if(isNeedToNotifyAssgineeandManagerEvent(event))
		{
			SendReviewJobNotificationEmailToJobManagerTask sendReviewJobNotificationEmailToJobManagerTask = new SendReviewJobNotificationEmailToJobManagerTask(event,eventContext.getEventConfiguration());
			sendReviewJobNotificationEmailToJobManagerTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
			SendReviewJobNotificationEmailToAssigneeTask sendReviewJobNotificationEmailToAssigneeTask = new SendReviewJobNotificationEmailToAssigneeTask(event, eventContext.getEventConfiguration());
			sendReviewJobNotificationEmailToAssigneeTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
		}
		
		if(isNeedToNotifyAssigneeEvent(event))
		{
			SendReviewJobNotificationEmailToAssigneeTask sendReviewJobNotificationEmailToAssigneeTask = new SendReviewJobNotificationEmailToAssigneeTask(event, eventContext.getEventConfiguration());
			sendReviewJobNotificationEmailToAssigneeTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
		}
	}

	@Override
	protected Set<TeamsIdentifier> getEventsListenedTo() {
		 // Builds a fresh union on each call, so a caller that changes the returned set cannot
		 // alter the static sets.
		 Set<TeamsIdentifier>  _eventListenedIdSet = new HashSet<TeamsIdentifier>(reviewJobNotifyManagerEventIdSet);
		 _eventListenedIdSet.addAll(reviewJobNotifyAssigneeEventIdSet);
		 _eventListenedIdSet.addAll(reviewJobNotifyBothEventIdSet);
		 return _eventListenedIdSet;
	}
}
