package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A condition on the value of a metadata field: field, comparison operator and value.
 */
public class SearchMetadataCondition extends SearchCondition {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier metadataFieldId;
	private TeamsIdentifier relationalOperatorId;
	private String value;

	/** Returns the metadataFieldId. */
	public TeamsIdentifier getMetadataFieldId() {
		return metadataFieldId;
	}

	/** Sets the metadataFieldId. */
	public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
		this.metadataFieldId = metadataFieldId;
	}

	/** Returns the relationalOperatorId. */
	public TeamsIdentifier getRelationalOperatorId() {
		return relationalOperatorId;
	}

	/** Sets the relationalOperatorId. */
	public void setRelationalOperatorId(TeamsIdentifier relationalOperatorId) {
		this.relationalOperatorId = relationalOperatorId;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}

public SearchMetadataCondition() {
}

/** A condition comparing the field with the value by the operator. */
public SearchMetadataCondition(TeamsIdentifier metadataFieldId, TeamsIdentifier relationalOperatorId, String value) {
	this.metadataFieldId = metadataFieldId;
	this.relationalOperatorId = relationalOperatorId;
	this.value = value;
}
}
