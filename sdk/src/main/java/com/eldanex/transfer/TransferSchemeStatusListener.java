package com.eldanex.transfer;

/**
 * Receives the status changes of a transfer session.
 */
public interface TransferSchemeStatusListener
{
	/**
	 * Called on each status change of the session.
	 */
	void statusUpdate(StatusEvent statusEvent);
}
