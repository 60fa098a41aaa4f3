/*
 * Builds a response shaped like the media info transformation's, a JSON object whose
 * operationResults array holds one result with the MediaInfo text under output, and checks the
 * SMPTE start and end parsed from it.
 */
package com.eldanex.server.video.transformer;

import static org.junit.Assert.assertEquals;

import com.eldanex.video.VideoData;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The video metadata read from a MediaInfo JSON output (the media info transformation's response).
 */
public class VideoTransformationHelperTest
{
	@Test
	public void audioDelayLeavesTheFirstFrameTimecode() throws Exception
	{
		// A 10.000 s duration at 25 fps puts the end ten seconds past the first-frame timecode, at
		// 01:00:10:00. The 0.040 s audio Delay, one frame at 25 fps, must leave the start at
		// 01:00:00:00.
		String output = "{\"media\":{\"@ref\":\"/in/clip.mov\",\"track\":["
			+ "{\"@type\":\"General\",\"VideoCount\":\"1\",\"AudioCount\":\"1\",\"Duration\":\"10.000\"},"
			+ "{\"@type\":\"Video\",\"FrameRate\":\"25.000\"},"
			+ "{\"@type\":\"Audio\",\"Delay\":\"0.040\"},"
			+ "{\"@type\":\"Other\",\"TimeCode_FirstFrame\":\"01:00:00:00\"}]}}";
		JSONObject result = new JSONObject();
		result.put("output", output);
		JSONArray results = new JSONArray();
		results.add(result);
		JSONObject response = new JSONObject();
		response.put("operationResults", results);

		VideoData data = VideoTransformationHelper.retrieveVideoMetadata(response.toJSONString());

		assertEquals("01:00:00:00 01:00:10:00", data.getStartSmpte() + " " + data.getEndSmpte());
	}
}
