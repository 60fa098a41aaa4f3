/*
 * Holds one watermark template's settings: a name, the text to draw, its colour, a position and a
 * rotation. It also holds a TeamsNumberIdentifier id, which WatermarkTemplateEntity turns into its
 * Long row id with asLong when the id is set.
 */
package com.weldero.watermark.template;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * WatermarkTemplate value type of the watermark.template area, carried between the server and its clients.
 */
public class WatermarkTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String textColour;
	private String watermarkText;
	/**
	 * Any String is accepted; nothing here checks it against WatermarkTemplateConstants.Position.
	 */
	private String position;
	/**
	 * An Integer, so it may be null, and it is not checked against
	 * WatermarkTemplateConstants.Rotation.
	 */
	private Integer rotation;

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTextColour() {
		return textColour;
	}

	public void setTextColour(String textColour) {
		this.textColour = textColour;
	}

	public String getWatermarkText() {
		return watermarkText;
	}

	public void setWatermarkText(String watermarkText) {
		this.watermarkText = watermarkText;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}


}
