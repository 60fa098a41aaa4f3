package com.weldero.mediamanager.sockets;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.EventConstants;

import java.util.HashSet;
import java.util.Set;

import evsara.common.common.WorkflowEvents;

/**
 * Holds the event-id sets that WebSocketsEventNotificationBean uses to pick a notification class
 * for each incoming event. Each id should sit in at most one set, because the bean checks the sets
 * in a fixed order and the first match wins.
 */
public class WebSocketsConstants
{

    // Use it to denote no of websocket notifications sent to a particular user.
    public static final String TOTAL_NOTIFICATION_COUNT = "TOTAL_NOTIFICATION_SENT";
    public static final String UNREAD_NOTIFICATION_COUNT = "UNREAD_NOTIFICATION_SENT";

    // WebSocket session user properties
    public static final String HTTP_SESSION = "http_session";
    public static final Object OTMM_SESSION = "otmmsession";

    // Event ids for different notification constants
    public static final Set<TeamsIdentifier> ACTIVITY_EVENT_IDS = new HashSet<TeamsIdentifier>(1, 1);
    public static final Set<TeamsIdentifier> FOLDER_EVENT_IDS = new HashSet<TeamsIdentifier>(1, 1);
    public static final Set<TeamsIdentifier> DOWNLOAD_EVENT_IDS = new HashSet<TeamsIdentifier>(1, 1);
    public static final Set<TeamsIdentifier> TASK_EVENT_IDS = new HashSet<TeamsIdentifier>(1, 1);
    public static final Set<TeamsIdentifier> REVIEW_EVENT_IDS = new HashSet<TeamsIdentifier>(1, 1);

    /**
     * This block runs once when the class loads, so every set is filled before the bean first
     * reads it. An event id that is in no set falls through to a GenericNotification.
     */
    static
    {
        // For activity completed event.
        ACTIVITY_EVENT_IDS.add(WorkflowEvents.ACTIVITY_COMPLETED_WF);
        // For activity started event.
        ACTIVITY_EVENT_IDS.add(WorkflowEvents.ACTIVITY_STARTED_WF);
        // Download content ready event
        DOWNLOAD_EVENT_IDS.add(EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        // Assignee add event
        TASK_EVENT_IDS.add(EventConstants.TASK_STARTED_EVENT_ID);
        // Assignee edit, manual action, comment event
        TASK_EVENT_IDS.add(EventConstants.TASK_UPDATED_EVENT_ID);
        // Assignee task completed event
        TASK_EVENT_IDS.add(EventConstants.TASK_COMPLETED_EVENT_ID);
        // Assignee saved for assignment
        TASK_EVENT_IDS.add(EventConstants.TASK_ASSIGNEES_UPDATED_EVENT_ID);

        // Folder  content event
        FOLDER_EVENT_IDS.add(EventConstants.IMPORT_JOB_FINISHED_EVENT_ID);

        // The order of the two review ids does not matter, since the set is only used for
        // membership checks.
        REVIEW_EVENT_IDS.add(WorkflowEvents.REVIEWJOB_ASSETS_SYNC_COMPLETED_WF);
        REVIEW_EVENT_IDS.add(WorkflowEvents.REVIEWJOB_ASSETS_SYNC_STARTED_WF);
    }
}
