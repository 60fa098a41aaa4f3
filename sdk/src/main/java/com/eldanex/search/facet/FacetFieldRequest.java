package com.eldanex.search.facet;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A field whose values are counted as facets of a search result.
 */
public class FacetFieldRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier fieldId;
	private boolean multiSelect;

	/** Returns the fieldId. */
	public TeamsIdentifier getFieldId() {
		return fieldId;
	}

	/** Sets the fieldId. */
	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

	/** Returns the multiSelect. */
	public boolean isMultiSelect() {
		return multiSelect;
	}

	/** Sets the multiSelect. */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

}
