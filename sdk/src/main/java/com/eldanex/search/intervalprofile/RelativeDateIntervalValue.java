package com.eldanex.search.intervalprofile;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A date relative to now: the start of a base time unit, moved by an offset of adjustment units.
 */
public class RelativeDateIntervalValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier baseTimeUnit;
	private Integer adjustmentOffset;
	private TeamsIdentifier adjustmentUnits;

	/** Returns the baseTimeUnit. */
	public TeamsIdentifier getBaseTimeUnit() {
		return baseTimeUnit;
	}

	/** Sets the baseTimeUnit. */
	public void setBaseTimeUnit(TeamsIdentifier baseTimeUnit) {
		this.baseTimeUnit = baseTimeUnit;
	}

	/** Returns the adjustmentOffset. */
	public Integer getAdjustmentOffset() {
		return adjustmentOffset;
	}

	/** Sets the adjustmentOffset. */
	public void setAdjustmentOffset(Integer adjustmentOffset) {
		this.adjustmentOffset = adjustmentOffset;
	}

	/** Returns the adjustmentUnits. */
	public TeamsIdentifier getAdjustmentUnits() {
		return adjustmentUnits;
	}

	/** Sets the adjustmentUnits. */
	public void setAdjustmentUnits(TeamsIdentifier adjustmentUnits) {
		this.adjustmentUnits = adjustmentUnits;
	}

}
