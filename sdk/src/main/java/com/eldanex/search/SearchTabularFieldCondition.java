package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A condition on one field of a metadata table row.
 */
public class SearchTabularFieldCondition extends SearchTabularCondition {

	private static final long serialVersionUID = 1L;

	private String displayValue;

	/** Returns the displayValue. */
	public String getDisplayValue() {
		return displayValue;
	}

	/** Sets the displayValue. */
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

public SearchTabularFieldCondition() {
}

/** A condition comparing the table field with the value by the operator. */
public SearchTabularFieldCondition(TeamsIdentifier metadataFieldId, TeamsIdentifier relationalOperatorId, String value) {
	setMetadataFieldId(metadataFieldId);
	setRelationalOperatorId(relationalOperatorId);
	setValue(value);
}
}
