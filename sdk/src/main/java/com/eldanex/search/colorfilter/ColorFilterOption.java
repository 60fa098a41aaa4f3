package com.eldanex.search.colorfilter;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A color that search results can be filtered by: its id, name, RGB hex value and hue (none for black and white).
 */
public class ColorFilterOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String hexValue;
	private Integer hue;
	private boolean blackAndWhite;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the hexValue. */
	public String getHexValue() {
		return hexValue;
	}

	/** Returns the hue. */
	public Integer getHue() {
		return hue;
	}

	/** Returns the blackAndWhite. */
	public boolean isBlackAndWhite() {
		return blackAndWhite;
	}

public ColorFilterOption(TeamsIdentifier id, String name, String hexValue, Integer hue, boolean blackAndWhite) {
	this.id = id;
	this.name = name;
	this.hexValue = hexValue;
	this.hue = hue;
	this.blackAndWhite = blackAndWhite;
}
}
