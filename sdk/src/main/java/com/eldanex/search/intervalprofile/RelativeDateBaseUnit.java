package com.eldanex.search.intervalprofile;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A base time unit of relative dates (e.g. today, this month) and its Solr date math ("/DAY").
 */
public class RelativeDateBaseUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier baseUnitId;
	private String displayName;
	private String dateMathExpression;

	/** Returns the baseUnitId. */
	public TeamsIdentifier getBaseUnitId() {
		return baseUnitId;
	}

	/** Sets the baseUnitId. */
	public void setBaseUnitId(TeamsIdentifier baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	/** Returns the displayName. */
	public String getDisplayName() {
		return displayName;
	}

	/** Sets the displayName. */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Returns the dateMathExpression. */
	public String getDateMathExpression() {
		return dateMathExpression;
	}

	/** Sets the dateMathExpression. */
	public void setDateMathExpression(String dateMathExpression) {
		this.dateMathExpression = dateMathExpression;
	}

}
