package com.eldanex.search.facet;

/**
 * A facet on the distinct values of a field.
 */
public class FacetSimpleFieldRequest extends FacetFieldRequest {

	private static final long serialVersionUID = 1L;

}
