package com.eldanex.common.message;

/**
 * JNDI names of the JMS queues and topics that the server sends to, and the kinds of task that one
 * node asks the other nodes to repeat (sync-nodes topic).
 */
public interface MessageConstants
{
	/** The tasks of the sync-nodes topic (java:global/jms/TEAMS/SyncNodesTasks). */
	enum WebAdminSyncNodeTaskEnum
	{
		SYNC_BRANDING, SYNC_CREDENTIALS, SYNC_LOCALIZATIONS
	}

	String QUEUE_NAME__ASYNC_IMPORT_PROCESSING_QUEUE = "java:global/jms/eldanex/AsyncImportProcessingQueue";
	String QUEUE_NAME__BULK_EDIT_EVENT_QUEUE = "java:global/jms/eldanex/bulk-edit";
	String QUEUE_NAME__BULK_EDIT_JOB_CREATION_EVENT_QUEUE = "java:global/jms/eldanex/bulk-edit-job-creation";
	String QUEUE_NAME__DELETE_ASSET_CONTENT = "java:global/jms/opentext/delete-asset-content";
	String QUEUE_NAME__MANAGE_ASSET_IMPORT_JOBS = "java:global/jms/asset/manage-import-jobs-queue";
	String QUEUE_NAME__MOVE_ASSET_CONTENT = "java:global/jms/opentext/move-asset-content";
	String QUEUE_NAME__SCHEDULE_JOBS = "java:global/jms/opentext/scheduled-jobs";
	String QUEUE_NAME__TEAMS_SECURITY = "java:global/jms/TEAMS/security";
	String TOPIC_NAME__ASSET_IMPORTER_JOB_COMPLETION = "java:global/jms/opentext/AssetImporterActCompletion";
	String TOPIC_NAME__MEDIA_ANALYSIS_JOB = "java:global/jms/analysis/media-job-processor";
	String TOPIC_NAME__VIDEO_TRANSCODE_CONTENT_TRANSFER = "java:global/jms/video/transcode-content-transfer";
}
