package com.eldanex.event;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Event constants: the event context types, the ids of the events the server raises itself, and
 * the JMS topics events travel on.
 */
public interface EventConstants
{
	/** The kind of an event; its ordinal travels in event messages. */
	enum EventContextType
	{
		INFO, WORKFLOW, ERROR, SECURITY, JOB, TRANSFOMATION
	}

	/** Topic that the server's event message bean listens on. */
	String TEAMS_EVENT_TOPIC = "java:global/jms/TEAMS/events";

	/** Topic for events that are passed on to API (external) listeners. */
	String SERVER_API_EVENT_TOPIC = "java:global/jms/eldanex/events-api";

	/** Topic for events meant for connected clients. */
	String CLIENT_INTERNAL_EVENT_TOPIC = "java:global/jms/eldanex/events-client";

	/** Message of a failed login event. */
	String LOGIN_FAILED_EVENT_MESSAGE = "Failed login.";

	TeamsIdentifier ASSET_CONTENT_MOVE_COMPLETED = new TeamsIdentifier("ASSET_CONTENT_MOVE_COMPLETED");
	TeamsIdentifier ASSET_CONTENT_MOVE_STARTED = new TeamsIdentifier("ASSET_CONTENT_MOVE_STARTED");
	TeamsIdentifier ASSET_EXPORTED_STATUS_EVENT_ID = new TeamsIdentifier("ASSET_EXPORTED_STATUS");
	TeamsIdentifier ASSET_EXPORT_CONVERSION_STATUS_EVENT_ID = new TeamsIdentifier("ASSET_EXPORT_CONVERSION_STATUS");
	TeamsIdentifier ASSET_EXPORT_FAILED_STATUS_EVENT_ID = new TeamsIdentifier("ASSET_EXPORT_FAILED_STATUS");
	TeamsIdentifier ASSET_IMPORT_CONVERSION_STATUS_EVENT_ID = new TeamsIdentifier("ASSET_IMPORT_CONVERSION_STATUS");
	TeamsIdentifier ASSET_LEVEL_TRANSFORMATIONS_COMPLETE = new TeamsIdentifier("ASSET_LEVEL_TRANSFORMATIONS_COMPLETE");
	TeamsIdentifier DEEP_ZOOM_PREVIEWED_EVENT_ID = new TeamsIdentifier("DEEP_ZOOM_PREVIEWED");
	TeamsIdentifier EXPORT_JOB_FINISHED_EVENT_ID = new TeamsIdentifier("EXPORT_JOB_FINISHED");
	TeamsIdentifier EXPORT_JOB_STARTED_EVENT_ID = new TeamsIdentifier("EXPORT_JOB_STARTED");
	TeamsIdentifier IMPORT_JOB_FINISHED_EVENT_ID = new TeamsIdentifier("IMPORT_JOB_FINISHED");
	TeamsIdentifier IMPORT_JOB_STARTED_EVENT_ID = new TeamsIdentifier("IMPORT_JOB_STARTED");
	TeamsIdentifier TASK_ASSIGNEES_UPDATED_EVENT_ID = new TeamsIdentifier("TASK_ASSIGNEES_UPDATED");
	TeamsIdentifier TASK_COMPLETED_EVENT_ID = new TeamsIdentifier("TASK_COMPLETED");
	TeamsIdentifier TASK_STARTED_EVENT_ID = new TeamsIdentifier("TASK_STARTED");
	TeamsIdentifier TASK_UPDATED_EVENT_ID = new TeamsIdentifier("TASK_UPDATED");
	TeamsIdentifier TRANSFORMATION_FAILED_EVENT_ID = new TeamsIdentifier("TRANSFORMATION_FAILED");
	TeamsIdentifier TRANSFORMATION_FINISHED_EVENT_ID = new TeamsIdentifier("TRANSFORMATION_FINISHED");
	TeamsIdentifier TRANSFORMATION_STARTED_EVENT_ID = new TeamsIdentifier("TRANSFORMATION_STARTED");
}
