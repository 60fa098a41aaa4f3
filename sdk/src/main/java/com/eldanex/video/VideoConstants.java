package com.eldanex.video;

/**
 * Constants of the video service: the states of a transcode job and of an asset in the proxy (transcode) queue.
 */
public class VideoConstants
{
	/**
	 * State of a video transcode job; its name is what the transcode job table stores.
	 */
	public enum VideoTranscodeStatus
	{
		QUEUED,
		STARTED,
		COMPLETED,
		ERROR
	}

	/**
	 * State of a video asset in the proxy queue; its name is what the queue table stores.
	 */
	public enum proxyQueueStatus
	{
		QUEUED,
		INPROCESS,
		ERROR
	}

	private VideoConstants()
	{
	}
}
