package com.eldanex.search.facet;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A facet on the date intervals of an interval facet profile.
 */
public class FacetDateIntervalFieldRequest extends FacetFieldRequest {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier intervalProfileId;
	private boolean displayBySequence;

	/** Returns the intervalProfileId. */
	public TeamsIdentifier getIntervalProfileId() {
		return intervalProfileId;
	}

	/** Sets the intervalProfileId. */
	public void setIntervalProfileId(TeamsIdentifier intervalProfileId) {
		this.intervalProfileId = intervalProfileId;
	}

	/** Returns the displayBySequence. */
	public boolean isDisplayBySequence() {
		return displayBySequence;
	}

	/** Sets the displayBySequence. */
	public void setDisplayBySequence(boolean displayBySequence) {
		this.displayBySequence = displayBySequence;
	}

}
