/*
 * Converts between SMPTE timecodes, frame counts and milliseconds at fixed rates. At 25 fps the
 * codes are non-drop and use colons; at 29.97 they are drop-frame and use a semicolon before the
 * frames. The last test reads values as milliseconds, seconds or a timecode through TimecodeUtil.
 */
package com.eldanex.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SMPTE timecodes and milliseconds at a frame rate: non-drop and drop-frame counting, offsets,
 * durations, ASX times and the readings of TimecodeUtil (timecode, milliseconds, seconds).
 */
public class VideoTimecodeUtilTest
{
	@Test
	public void clipTimecodesBecomeMillisecondsAtTwentyFiveFrames()
	{
		// 1 h 2 min 3 s is 3723 s, and 10 frames at 25 fps are 400 ms, giving 3,723,400 ms.
		assertEquals(3_723_400L, VideoTimecodeUtil.convertSmpteToMsec("01:02:03:10", 25f));
	}

	@Test
	public void dropFrameTimecodeSkipsTheDroppedFrameNumbers()
	{
		// at 29.97 the frame after 00:00:59;29 is 00:01:00;02: both are 1800 frames apart from 0 minus 2
		assertEquals(1799L, VideoTimecodeUtil.smpteToFrames("00:00:59;29", 29.97));
		assertEquals(1800L, VideoTimecodeUtil.smpteToFrames("00:01:00;02", 29.97));
		// every tenth minute keeps its frame numbers
		assertEquals(17982L, VideoTimecodeUtil.smpteToFrames("00:10:00;00", 29.97));
	}

	@Test
	public void framesWrittenDropFrameRoundTrip()
	{
		// The counts sit on both sides of the first minute and the tenth-minute boundaries, so
		// each must survive being written as a drop-frame code and read back.
		for (long frames : new long[] { 0, 1799, 1800, 17981, 17982, 107892 })
		{
			String tc = VideoTimecodeUtil.framesToSmpte(frames, 29.97, true);
			assertEquals(tc, frames, VideoTimecodeUtil.smpteToFrames(tc, 29.97));
		}
		assertEquals("00:01:00;02", VideoTimecodeUtil.framesToSmpte(1800, 29.97, true));
	}

	@Test
	public void millisecondsWithOffsetAreWrittenInTheFormOfTheRate()
	{
		// 1000 ms plus a 1000 ms offset is 2 s, written with colons at 25 fps. 1001 ms at 29.97 is
		// 30 frames, which is one drop-frame second written with a semicolon.
		assertEquals("00:00:02:00", VideoTimecodeUtil.convertMsecWithOffsetToSmpte(1000, 1000, 25f));
		assertEquals("00:00:01;00", VideoTimecodeUtil.convertMsecWithOffsetToSmpte(1001, 0, 29.97f));
	}

	@Test
	public void asxTimesAreHundredthsOfSeconds()
	{
		// 90,000 ms plus a 250 ms offset is 90.25 s, written as minutes, seconds and hundredths
		// after a dot instead of frames.
		assertEquals("00:01:30.25", VideoTimecodeUtil.convertMsecWithOffsetToAsxSmpte(90_000, 250, 29.97f));
	}

	@Test
	public void durationKeepsTheFormOfTheStart()
	{
		// 00:00:15:05 minus 00:00:05:00 at 25 fps is 10 s and 5 frames, written with colons like
		// the start.
		assertEquals("00:00:10:05", VideoTimecodeUtil.calculateSmpteDuration("00:00:05:00", "00:00:15:05", 25f));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aTimecodeWithoutFramesIsRefused()
	{
		VideoTimecodeUtil.convertSmpteToMsec("00:00:05", 25f);
	}

	@Test
	public void timecodeUtilReadsMillisecondsSecondsAndTimecodes()
	{
		// A plain number is read as milliseconds and a number with a dot as seconds, so both give
		// 1698 ms.
		assertEquals(1698L, new TimecodeUtil("1698", 25.0).getTime());
		assertEquals(1698L, new TimecodeUtil("1.698", 25.0).getTime());
		// 1698 ms at 25 fps is 1 s plus 698 ms, and 698 / 40 ms per frame is 17 frames once
		// truncated.
		assertEquals("00:00:01:17", new TimecodeUtil("1698", 25.0).getTimeCode());
		TimecodeUtil start = new TimecodeUtil("00:00:10:00", 25.0);
		TimecodeUtil duration = new TimecodeUtil("00:00:05:00", 25.0);
		// The two timecodes are added as milliseconds (10,000 + 5,000), and the sum is written
		// back as a timecode.
		assertEquals("00:00:15:00", new TimecodeUtil(start.getTime() + duration.getTime(), 25.0, false).getTimeCode());
	}
}
