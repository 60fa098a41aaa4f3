package com.weldero.asset.color;

import java.io.Serializable;

/**
 * One colour found in an asset by colour analysis: the colour's id (in its colour profile) and its
 * score, the share of the image that the colour covers.
 */
public class AssetColorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String colorId;
	private Double score;

	public String getColorId() {
		return colorId;
	}

	public void setColorId(String colorId) {
		this.colorId = colorId;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}
}
