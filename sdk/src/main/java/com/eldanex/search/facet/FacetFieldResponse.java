package com.eldanex.search.facet;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The facet values of one field found in a search result, with their hit counts.
 */
public class FacetFieldResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier fieldId;
	private Map<String,Long> valueCounts;

	/** Returns the fieldId. */
	public TeamsIdentifier getFieldId() {
		return fieldId;
	}

	/** Sets the fieldId. */
	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

	/** Returns the valueCounts. */
	public Map<String,Long> getValueCounts() {
		return valueCounts;
	}

	/** Sets the valueCounts. */
	public void setValueCounts(Map<String,Long> valueCounts) {
		this.valueCounts = valueCounts;
	}

public FacetFieldResponse() {
	this.valueCounts = new LinkedHashMap<String, Long>();
}
}
