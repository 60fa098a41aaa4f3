package evsara.bulkedit;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Ids of the events a bulk edit logs: its start and end, and the success or failure per asset.
 */
public final class BulkLogEvents {

	/** A bulk edit started. */
	public static final TeamsIdentifier START_BULK_EDIT = new TeamsIdentifier("BULK_EDIT_STARTED");

	/** A bulk edit finished. */
	public static final TeamsIdentifier END_BULK_EDIT = new TeamsIdentifier("BULK_EDIT_FINISHED");

	/** A bulk edit changed an asset. */
	public static final TeamsIdentifier SUCCESS_BULK_EDIT = new TeamsIdentifier("BULK_EDIT_ASSET_SUCCEEDED");

	/** A bulk edit failed on an asset. */
	public static final TeamsIdentifier FAIL_BULK_EDIT = new TeamsIdentifier("BULK_EDIT_ASSET_FAILED");

	private BulkLogEvents() {
	}
}
