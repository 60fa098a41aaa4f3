package com.eldanex.search.facet;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Narrows a search result to chosen facet values of one field.
 */
public class FacetFieldRestriction implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private TeamsIdentifier fieldId;
	private FacetGenerationBehavior facetGenerationBehavior;

	/** Returns the id. */
	public Long getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(Long id) {
		this.id = id;
	}

	/** Returns the fieldId. */
	public TeamsIdentifier getFieldId() {
		return fieldId;
	}

	/** Sets the fieldId. */
	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

	/** Returns the facetGenerationBehavior. */
	public FacetGenerationBehavior getFacetGenerationBehavior() {
		return facetGenerationBehavior;
	}

	/** Sets the facetGenerationBehavior. */
	public void setFacetGenerationBehavior(FacetGenerationBehavior facetGenerationBehavior) {
		this.facetGenerationBehavior = facetGenerationBehavior;
	}

}
