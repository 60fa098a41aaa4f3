package com.eldanex.search.facet;

/**
 * A facet on the value paths of a cascading (hierarchical) field.
 */
public class FacetCascadingFieldRequest extends FacetFieldRequest {

	private static final long serialVersionUID = 1L;

}
