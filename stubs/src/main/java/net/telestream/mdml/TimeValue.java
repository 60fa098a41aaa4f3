// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

/**
 * A time in milliseconds, read from or written as an HH:MM:SS:FF timecode at a frame rate (30 frames a second unless given).
 */
public class TimeValue
{
	private static final double DEFAULT_RATE = 30.0;

	private final long time;
	private final double frameRate;

	public TimeValue(long timeMsec)
	{
		this.time = timeMsec;
		this.frameRate = DEFAULT_RATE;
	}

	/**
	 * @throws IllegalArgumentException when the timecode is not HH:MM:SS:FF (or HH:MM:SS;FF)
	 */
	public TimeValue(String timecode, double frameRate)
	{
		this.frameRate = frameRate > 0 ? frameRate : DEFAULT_RATE;
		String[] parts = timecode.trim().split("[:;.]");
		if (parts.length != 4)
		{
			throw new IllegalArgumentException("Not a timecode: " + timecode);
		}
		long seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
		long frames = Long.parseLong(parts[3]);
		this.time = seconds * 1000 + Math.round(frames * 1000.0 / Math.round(this.frameRate));
	}

	/**
	 * @return the time in milliseconds
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * @return the time as HH:MM:SS:FF
	 */
	public String toTimeCode()
	{
		long nominal = Math.round(frameRate);
		long totalSeconds = time / 1000;
		long frames = Math.round((time % 1000) * nominal / 1000.0);
		if (frames >= nominal)
		{
			frames = nominal - 1;
		}
		return String.format("%02d:%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60, frames);
	}
}
