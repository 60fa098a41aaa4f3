package com.weldero.activity;

/**
 * Constants of ActivityFormSortField in the activity area.
 */
public enum ActivityFormSortField {

	CREATE_TIME, LAST_UPDATED, NAME;
}
