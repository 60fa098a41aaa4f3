/*
 * Mirrors the remote Telestream timer interface for local callers: interval, asset-keyed
 * Hashtable, ids, host and port, with no checked exception.
 */
package com.eldanex.export.interfaces;

import java.util.Hashtable;

/**
 * The local business interface of TeleStreamStitchingTranscodeStatusTimerBean (com.eldanex.server.export.bean).
 */
public interface TelestreamStitchingTranscodeStatusTimerServiceLocal
{
	public void monitorTelestreamStitchingTranscodeContent(int interval, Hashtable uuidsByAssetId, String exportId, String userId, String telestreamIp, int telestreamPort);
}
