/*
 * Checks that extractColorInfo turns the color_scores array of a parsed JSON response into colour
 * entries, keeping array order and dropping any entry without a color_id.
 */
package com.weldero.asset.color.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weldero.asset.color.AssetColorInfo;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The colours that a colour analysis response gives an asset.
 */
public class ColorInfoUtilsTest {

	@Test
	public void colourScoresWithoutAColourIdAreSkipped() throws Exception {
		// Three entries: RED with a score, one with only a score, and BLUE without a score. Only
		// the middle one should be dropped, so two remain, and BLUE's score comes back null rather
		// than zero.
		JSONObject response = (JSONObject) new JSONParser().parse(
				"{\"color_scores\": [{\"color_id\": \"RED\", \"score\": 0.6}, {\"score\": 0.3}, {\"color_id\": \"BLUE\"}]}");
		List<AssetColorInfo> colors = ColorInfoUtils.extractColorInfo(response);
		assertEquals(2, colors.size());
		assertEquals("RED", colors.get(0).getColorId());
		assertEquals(0.6, colors.get(0).getScore(), 0.0);
		assertEquals("BLUE", colors.get(1).getColorId());
		assertNull(colors.get(1).getScore());
	}
}
