package com.eldanex.search.facet;

/**
 * Whether the facet values of a restricted field are still counted over the whole result or only over the restricted one.
 */
public enum FacetGenerationBehavior {

/** Counts ignore the restriction on the field itself (values stay selectable). */
EXCLUDE_OWN_RESTRICTION,
/** Counts include every restriction. */
INCLUDE_ALL_RESTRICTIONS
}
