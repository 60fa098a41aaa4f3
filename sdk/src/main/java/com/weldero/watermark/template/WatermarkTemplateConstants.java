package com.weldero.watermark.template;

import java.io.Serializable;

/**
 * Accepted values of a watermark template: where the text stands (position) and its angle in degrees (rotation).
 * Nothing in the code names the values; these are the nine anchor points of an image and the
 * multiples of 45 degrees.
 */
public class WatermarkTemplateConstants implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Where the watermark text is anchored on the image. */
	public enum Position {
		TOP_LEFT("TOP_LEFT"), TOP_CENTER("TOP_CENTER"), TOP_RIGHT("TOP_RIGHT"),
		CENTER_LEFT("CENTER_LEFT"), CENTER("CENTER"), CENTER_RIGHT("CENTER_RIGHT"),
		BOTTOM_LEFT("BOTTOM_LEFT"), BOTTOM_CENTER("BOTTOM_CENTER"), BOTTOM_RIGHT("BOTTOM_RIGHT");

		private final String value;

		Position(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** Angle of the watermark text, in degrees. */
	public enum Rotation {
		DEGREE_0(0), DEGREE_45(45), DEGREE_90(90), DEGREE_135(135), DEGREE_180(180), DEGREE_225(225), DEGREE_270(270), DEGREE_315(315);

		private final int value;

		Rotation(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
