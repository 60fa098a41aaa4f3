package com.eldanex.video;

import java.io.Serializable;

/**
 * A clip's range in a video, in milliseconds: its start and end, the start of the video it is cut from (times in the clip's metafile are made relative to it), an offset and the frame rate.
 */
public class VideoTimecodeRange implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long startMsec;
	private long endMsec;
	private long offsetMsec;
	private Float framerate;
	private long parentStartMsec;

	public VideoTimecodeRange(long startMsec, long endMsec, long offsetMsec, Float framerate, long parentStartMsec)
	{
		this.startMsec = startMsec;
		this.endMsec = endMsec;
		this.offsetMsec = offsetMsec;
		this.framerate = framerate;
		this.parentStartMsec = parentStartMsec;
	}

	public long getStartMsec()
	{
		return startMsec;
	}

	public long getEndMsec()
	{
		return endMsec;
	}

	public long getOffsetMsec()
	{
		return offsetMsec;
	}

	public float getFramerate()
	{
		return framerate != null ? framerate.floatValue() : VideoTimecodeUtil.DEFAULT_FRAME_RATE;
	}

	public long getParentStartMsec()
	{
		return parentStartMsec;
	}
}
