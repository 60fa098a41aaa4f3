package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A condition on a scalar (single valued) metadata field.
 */
public class SearchScalarCondition extends SearchMetadataCondition {

	private static final long serialVersionUID = 1L;

public SearchScalarCondition() {
}

/** A condition comparing the field with the value by the operator. */
public SearchScalarCondition(TeamsIdentifier metadataFieldId, TeamsIdentifier relationalOperatorId, String value) {
	super(metadataFieldId, relationalOperatorId, value);
}
}
