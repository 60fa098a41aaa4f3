package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A metadata field that a search configuration offers, and whether it is selected by default.
 */
public class SearchFieldReference extends SearchElementReference {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier fieldId;

	/** Returns the fieldId. */
	public TeamsIdentifier getFieldId() {
		return fieldId;
	}

	/** Sets the fieldId. */
	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

private boolean defaultSelected;

/** Returns true when the field is selected by default. */
public boolean isDefaultSelected() {
	return defaultSelected;
}

/** Sets whether the field is selected by default. */
public void setIsDefaultSelected(boolean defaultSelected) {
	this.defaultSelected = defaultSelected;
}
}
