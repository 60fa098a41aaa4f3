package com.weldero.asset.color.util;

import com.weldero.asset.color.AssetColorInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the colours of an asset from the media analysis service's colour-scores response:
 * {"color_scores": [{"color_id": "...", "score": 0.42}, ...]}.
 */
public final class ColorInfoUtils {

	private static final Log log = LogFactory.getLog(ColorInfoUtils.class);

	public static final String COLOR_SCORES = "color_scores";
	public static final String COLOR_ID = "color_id";
	public static final String SCORE = "score";

	private ColorInfoUtils() {
	}

	/**
	 * @return the colours of the response, in its order; entries without a colour id are skipped
	 *         (empty for no response or no colour scores)
	 */
	public static List<AssetColorInfo> extractColorInfo(JSONObject response) {
		List<AssetColorInfo> colorInfos = new ArrayList<AssetColorInfo>();
		Object scores = response == null ? null : response.get(COLOR_SCORES);
		if (!(scores instanceof JSONArray)) {
			log.debug("No colour scores in the colour analysis response");
			return colorInfos;
		}
		for (Object entry : (JSONArray) scores) {
			if (!(entry instanceof JSONObject)) {
				continue;
			}
			JSONObject colorJson = (JSONObject) entry;
			Object colorId = colorJson.get(COLOR_ID);
			if (colorId == null || colorId.toString().isEmpty()) {
				log.warn("Colour score without a colour id skipped: " + colorJson.toJSONString());
				continue;
			}
			AssetColorInfo colorInfo = new AssetColorInfo();
			colorInfo.setColorId(colorId.toString());
			Object score = colorJson.get(SCORE);
			if (score instanceof Number) {
				colorInfo.setScore(((Number) score).doubleValue());
			}
			colorInfos.add(colorInfo);
		}
		return colorInfos;
	}
}
