package com.eldanex.server.video.transformer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The stitch transcode transformer's main builds a FlipFactory composition of its sample edit
 * shots (2 s + 2 s + 12 s + 2 s at 25 fps) and prints its duration before it submits the message to
 * the sample factory host (which is not reached here).
 */
public class StitchTranscodeTransformerTest
{
	@Test
	public void durationOfTheSampleShotsIsPrinted() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			StitchTranscodeTransformer.main(new String[0]);
		}
		finally
		{
			System.setOut(saved);
		}
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("duration00:00:18:00"));
	}
}
