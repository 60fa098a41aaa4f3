package com.eldanex.search.intervalprofile;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * An adjustment unit of relative dates (e.g. days, months) and its Solr date math ("DAYS").
 */
public class RelativeDateAdjustmentUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier adjustmentUnitId;
	private String displayName;
	private String dateMathExpression;

	/** Returns the adjustmentUnitId. */
	public TeamsIdentifier getAdjustmentUnitId() {
		return adjustmentUnitId;
	}

	/** Sets the adjustmentUnitId. */
	public void setAdjustmentUnitId(TeamsIdentifier adjustmentUnitId) {
		this.adjustmentUnitId = adjustmentUnitId;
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
