package com.eldanex.server.manageddirectory.task;

/**
 * This class contains catalog entries for Message keys for the return of task results to end users.
 */
public class MessageKeyCatalog
{

	/**
	 * Same key literal as the one used inline in CreateManagedDirectoryTask; keep both in step.
	 */
	public static final String MESSAGE_ERROR_IMPORT_CREATE_MANAGEDDIR_FAILED_KEY = "message.error.import.create.manageddir.failed";
	
	public static final String MESSAGE_ERROR_UNABLE_TO_STAGE_DOCUMENT_FAILED_KEY = "message.error.stage.document.failed";
	public static final String MESSAGE_ERROR_UNABLE_TO_STAGE_CONTENT_FAILED_KEY = "message.error.stage.content.failed";


}
