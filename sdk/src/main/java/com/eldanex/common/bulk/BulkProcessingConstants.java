package com.eldanex.common.bulk;

/**
 * Constants of bulk operations (operations on many assets at once).
 */
public class BulkProcessingConstants {

	/** What a bulk operation does when one of its items fails. */
	public enum ErrorHandlingActions {
		DEFAULT_HANDLING, ALL_OR_NOTHING, CONTINUE_AND_PROCESS_REMAINING, STOP_AND_KEEP_ALREADY_PROCESSED
	}
}
