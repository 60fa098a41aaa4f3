package com.eldanex.video;

/**
 * Converts between SMPTE timecodes (HH:MM:SS:FF, or HH:MM:SS;FF in drop-frame form) and milliseconds at a frame rate, and writes the HH:MM:SS.hh times of ASX playlists.
 * Drop-frame counting (two frame numbers skipped each minute except every tenth, four at 59.94) is used for the NTSC rates 29.97 and 59.94.
 */
public class VideoTimecodeUtil
{
	/** The frame rate assumed when a video's own is not known. */
	public static final float DEFAULT_FRAME_RATE = 29.97f;

	private VideoTimecodeUtil()
	{
	}

	/**
	 * @return whether timecodes at this rate are counted drop-frame (29.97 and 59.94 frames a second)
	 */
	public static boolean isDropFrameRate(double frameRate)
	{
		return Math.abs(frameRate - 29.97) < 0.01 || Math.abs(frameRate - 59.94) < 0.01;
	}

	/**
	 * @return the nominal (whole) frame rate timecode frame numbers count in, e.g. 30 for 29.97
	 */
	public static int nominalFrameRate(double frameRate)
	{
		int nominal = (int) Math.round(frameRate);
		return nominal > 0 ? nominal : 1;
	}

	/**
	 * Parses a SMPTE timecode into a frame count; ';' or '.' before the frames marks drop-frame counting.
	 *
	 * @throws IllegalArgumentException when the timecode is not HH:MM:SS:FF
	 */
	public static long smpteToFrames(String smpte, double frameRate)
	{
		if (smpte == null)
		{
			throw new IllegalArgumentException("No timecode");
		}
		String tc = smpte.trim();
		boolean drop = tc.indexOf(';') >= 0 || tc.indexOf('.') >= 0;
		String[] parts = tc.split("[:;.]");
		if (parts.length != 4)
		{
			throw new IllegalArgumentException("Not a SMPTE timecode: " + smpte);
		}
		long hours;
		long minutes;
		long seconds;
		long frames;
		try
		{
			hours = Long.parseLong(parts[0]);
			minutes = Long.parseLong(parts[1]);
			seconds = Long.parseLong(parts[2]);
			frames = Long.parseLong(parts[3]);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Not a SMPTE timecode: " + smpte, e);
		}
		int nominal = nominalFrameRate(frameRate);
		long totalMinutes = hours * 60 + minutes;
		long count = ((totalMinutes * 60) + seconds) * nominal + frames;
		if (drop)
		{
			int dropped = (int) Math.round(nominal / 15.0);
			count -= dropped * (totalMinutes - totalMinutes / 10);
		}
		return count;
	}

	/**
	 * Writes a frame count as a SMPTE timecode, in drop-frame form (';' before the frames) when asked.
	 */
	public static String framesToSmpte(long frameCount, double frameRate, boolean dropFrame)
	{
		int nominal = nominalFrameRate(frameRate);
		long frames = Math.max(0, frameCount);
		if (dropFrame)
		{
			int dropped = (int) Math.round(nominal / 15.0);
			long framesPer10Minutes = 10L * 60 * nominal - 9L * dropped;
			long framesPerMinute = 60L * nominal - dropped;
			long tens = frames / framesPer10Minutes;
			long rest = frames % framesPer10Minutes;
			if (rest > dropped)
			{
				frames += 9L * dropped * tens + dropped * ((rest - dropped) / framesPerMinute);
			}
			else
			{
				frames += 9L * dropped * tens;
			}
		}
		long ff = frames % nominal;
		long totalSeconds = frames / nominal;
		long ss = totalSeconds % 60;
		long mm = (totalSeconds / 60) % 60;
		long hh = totalSeconds / 3600;
		return String.format("%02d:%02d:%02d%s%02d", hh, mm, ss, dropFrame ? ";" : ":", ff);
	}

	/**
	 * @return the milliseconds from zero to the timecode at the frame rate
	 */
	public static long convertSmpteToMsec(String smpte, float frameRate)
	{
		double rate = frameRate > 0 ? frameRate : DEFAULT_FRAME_RATE;
		return Math.round(smpteToFrames(smpte, rate) * 1000.0 / rate);
	}

	/**
	 * @return the SMPTE timecode of a time in milliseconds plus an offset in milliseconds (drop-frame at the NTSC rates)
	 */
	public static String convertMsecWithOffsetToSmpte(long msec, int offsetMsec, float frameRate)
	{
		double rate = frameRate > 0 ? frameRate : DEFAULT_FRAME_RATE;
		long frames = Math.round((msec + offsetMsec) * rate / 1000.0);
		return framesToSmpte(frames, rate, isDropFrameRate(rate));
	}

	/**
	 * @return a time in milliseconds plus an offset in milliseconds as an ASX playlist time, HH:MM:SS.hh (the frame rate does not change it)
	 */
	public static String convertMsecWithOffsetToAsxSmpte(long msec, int offsetMsec, float frameRate)
	{
		long total = Math.max(0, msec + offsetMsec);
		long hundredths = (total % 1000) / 10;
		long totalSeconds = total / 1000;
		return String.format("%02d:%02d:%02d.%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60, hundredths);
	}

	/**
	 * @return the timecode of the time from the start to the end timecode, in the start's (drop-frame or not) form
	 */
	public static String calculateSmpteDuration(String startSmpte, String endSmpte, float frameRate)
	{
		double rate = frameRate > 0 ? frameRate : DEFAULT_FRAME_RATE;
		long frames = smpteToFrames(endSmpte, rate) - smpteToFrames(startSmpte, rate);
		boolean drop = startSmpte.indexOf(';') >= 0 || startSmpte.indexOf('.') >= 0;
		return framesToSmpte(frames, rate, drop);
	}
}
