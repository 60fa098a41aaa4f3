package com.weldero.watermark.template;

import java.io.Serializable;

/**
 * WatermarkTemplate value type of the watermark.template area, carried between the server and its clients.
 */
public class WatermarkTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object id;
	private boolean name;
	private boolean textColour;
	private boolean watermarkText;
	private boolean position;
	private boolean rotation;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public boolean getName() {
		return name;
	}

	public void setName(boolean name) {
		this.name = name;
	}

	public boolean getTextColour() {
		return textColour;
	}

	public void setTextColour(boolean textColour) {
		this.textColour = textColour;
	}

	public boolean getWatermarkText() {
		return watermarkText;
	}

	public void setWatermarkText(boolean watermarkText) {
		this.watermarkText = watermarkText;
	}

	public boolean getPosition() {
		return position;
	}

	public void setPosition(boolean position) {
		this.position = position;
	}

	public boolean getRotation() {
		return rotation;
	}

	public void setRotation(boolean rotation) {
		this.rotation = rotation;
	}


}
