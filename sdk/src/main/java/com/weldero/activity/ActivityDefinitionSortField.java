package com.weldero.activity;

/**
 * Constants of ActivityDefinitionSortField in the activity area.
 */
public enum ActivityDefinitionSortField {

	CREATE_TIME, LAST_UPDATED, NAME, STATUS;
}
