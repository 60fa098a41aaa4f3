package com.weldero.watermark.template;

import java.io.Serializable;

/**
 * WatermarkTemplateConstants value type of the watermark.template area, carried between the server and its clients.
 */
public class WatermarkTemplateConstants implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Position {
		
	}

	public enum Rotation {
		
	}
}
