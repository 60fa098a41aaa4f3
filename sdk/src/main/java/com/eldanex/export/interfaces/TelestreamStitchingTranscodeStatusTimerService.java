/*
 * Declares one call taking a polling interval, a raw Hashtable keyed by asset id, export and user
 * ids, and a Telestream host and port; no checked exception.
 */
package com.eldanex.export.interfaces;

import java.util.Hashtable;

/**
 * The remote business interface of TeleStreamStitchingTranscodeStatusTimerBean (com.eldanex.server.export.bean).
 */
public interface TelestreamStitchingTranscodeStatusTimerService
{
	public void monitorTelestreamStitchingTranscodeContent(int interval, Hashtable uuidsByAssetId, String exportId, String userId, String telestreamIp, int telestreamPort);
}
