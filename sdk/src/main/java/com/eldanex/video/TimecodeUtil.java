package com.eldanex.video;

/**
 * One time of a video at a frame rate, given as a SMPTE timecode, as milliseconds ("1698") or as seconds with a fraction ("1.698", as newer MediaInfo writes durations and delays); it gives the time in milliseconds and as a SMPTE timecode.
 */
public class TimecodeUtil
{
	private final long time;
	private final String timeCode;

	/**
	 * @param value a SMPTE timecode (drop-frame when it has ';'), or a time in milliseconds or fractional seconds (drop-frame at the NTSC rates)
	 */
	public TimecodeUtil(String value, double frameRate)
	{
		double rate = frameRate > 0 ? frameRate : VideoTimecodeUtil.DEFAULT_FRAME_RATE;
		String v = value.trim();
		if (v.indexOf(':') >= 0)
		{
			this.time = Math.round(VideoTimecodeUtil.smpteToFrames(v, rate) * 1000.0 / rate);
			boolean drop = v.indexOf(';') >= 0;
			this.timeCode = VideoTimecodeUtil.framesToSmpte(VideoTimecodeUtil.smpteToFrames(v, rate), rate, drop);
		}
		else
		{
			double number = Double.parseDouble(v);
			this.time = v.indexOf('.') >= 0 ? Math.round(number * 1000.0) : Math.round(number);
			this.timeCode = VideoTimecodeUtil.framesToSmpte(Math.round(this.time * rate / 1000.0), rate, VideoTimecodeUtil.isDropFrameRate(rate));
		}
	}

	/**
	 * @param timeMsec a time in milliseconds
	 * @param dropFrame whether the timecode is written drop-frame
	 */
	public TimecodeUtil(long timeMsec, double frameRate, boolean dropFrame)
	{
		double rate = frameRate > 0 ? frameRate : VideoTimecodeUtil.DEFAULT_FRAME_RATE;
		this.time = timeMsec;
		this.timeCode = VideoTimecodeUtil.framesToSmpte(Math.round(timeMsec * rate / 1000.0), rate, dropFrame);
	}

	/**
	 * @return the time in milliseconds
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * @return the time as a SMPTE timecode
	 */
	public String getTimeCode()
	{
		return timeCode;
	}
}
